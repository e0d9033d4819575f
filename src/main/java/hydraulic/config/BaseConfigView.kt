/*
 * Builds a validated HOCON configuration by layering a supplied config over classpath defaults
 * named after the concrete subclass, with values calculated by an optional enhancer placed between
 * them. Construction runs in a fixed order: load the defaults (which the enhancer may alter) and a
 * validation reference, let the enhancer compute extras, then merge, resolve, apply postResolve
 * and validate. With a subPath, config is that subtree and outerConfig puts it back into the
 * input. The companion turns library exceptions into user-facing errors that name the file.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.error.UserError
import java.io.FileNotFoundException
import java.time.Duration
import org.tinylog.Logger
import org.tinylog.Supplier

abstract class BaseConfigView(
    initialConfig: Config,
    private val subPath: String? = null,
    protected val initialOrigin: ConfigOrigin = initialConfig.origin(),
    private val enhancer: ConfigEnhancer? = null
) {

    /**
     * Property initializers run in declaration order, so the defaults must be loaded before extras
     * reads them.
     */
    private val staticDefaults: Config = load("defaults").let { enhancer?.enhancedDefaults(it) ?: it }
    private val validationReference = load("validation").resolve()

    private val extras =
        enhancer?.run {
            // The enhancer reads subPath inside enhance, so it has to be set before that call.
            this.subPath = this@BaseConfigView.subPath
            enhance(initialConfig.withFallback(staticDefaults).getPartiallyResolved())
        }
            ?: ConfigFactory.empty()

    /**
     * Earlier layers win: a key in initialConfig beats the same key in extras, which beats
     * staticDefaults.
     */
    val resolved: Config = postResolve(initialConfig.withFallback(extras).withFallback(staticDefaults).resolve()).apply {
        checkValid(validationReference)
    }

    val config: Config =
        if (subPath == null) resolved
        else resolved.getConfig(subPath)

    //If we are in fact a subconfig, find our outside config
    val outerConfig: Config =
        if (subPath == null) config
        else initialConfig.withValue(subPath, config.root()).resolve()

    /**
     * For a subclass FooView and baseName "defaults" this reads FooView.defaults.conf relative to
     * that class; the finally block logs the elapsed time even when parsing throws.
     */
    private fun load(baseName: String): Config {
        val resourceName = "${javaClass.simpleName}.${baseName}.conf"
        val message = "Loading HOCON from $resourceName"
        Logger.trace(Supplier { "$message [starting]" })
        val start = System.nanoTime()
        try {
            return ConfigFactory.parseResources(javaClass, resourceName,
                ConfigParseOptions.defaults().setOriginDescription("Defaults"))
        } finally {
            val finished = "$message [finished, took ${Duration.ofNanos(System.nanoTime() - start).toMillis()} msec]"
            Logger.trace(Supplier { finished })
        }
    }

    /**
     * Called from this base constructor, before a subclass's own property initializers have run.
     */
    protected open fun postResolve(config: Config): Config = config

    override fun toString(): String = outerConfig.getJson()

    companion object {
        fun <T> rethrowErrors(fileName: String, function: () -> T): T = try {
            function()
        } catch (e: UserError) {
            throw UserError("${fileName}: ${e.message}", e.cause)
        } catch (e: ConfigException) {
            org.tinylog.kotlin.Logger.debug(e, "Config exception whilst parsing")
            var ce: Throwable = e
            // Follows the cause chain down to the innermost ConfigException; the when below
            // dispatches on that one, not on e.
            while (true) ce = ce.cause as? ConfigException ?: break
            val noFileMessage = e.message!!.removePrefix(e.origin()?.description() + ": ")
            val noFileException = Exception(noFileMessage, e)

            throw when (ce) {
                is ConfigException.NotResolved -> ce
                is ConfigException.Missing -> UserError("$fileName is incomplete: " + noFileMessage)
                is ConfigException.BadValue -> if (ce.cause is UserError) ce.cause!! else UserError(noFileMessage)
                is ConfigException.WrongType -> if ("has type list of LIST rather than list of STRING" in e.message!!)
                    UserError(
                        "String list incorrectly contains another list: make sure to write `key += value` not `key += [value]`.",
                        noFileException) else
                    UserError("There is a type error in $fileName.", e)
                is ConfigException.IO -> {
                    // A missing file is rethrown unchanged; any other IO failure becomes a
                    // UserError.
                    val cause = ce.cause!!
                    if (cause !is FileNotFoundException) UserError("Could not load a config file: ${cause.message}")
                    else cause
                }
                else -> UserError("There was a problem parsing $fileName.", e)
            }

        }
    }
}
