package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigResolveOptions

/** Resolves what can be resolved and leaves the remaining substitutions in place. */
fun Config.getPartiallyResolved(): Config = resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))

/**
 * Same rendering as getCompressedJson, laid out on indented lines; comments are still left out.
 */
fun Config.getJson(): String = getCompressedJson(pretty = true)

/** JSON without comments; [pretty] lays it out on indented lines. */
fun Config.getCompressedJson(pretty: Boolean = false): String =
    root().render(ConfigRenderOptions.concise().setFormatted(pretty))
