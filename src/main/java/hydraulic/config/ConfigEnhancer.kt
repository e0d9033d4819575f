/*
 * Calculates default values from a partially resolved configuration and returns them as a separate
 * Config labelled "Calculated defaults". The caller sets subPath, then enhance stores the root
 * config and the subtree at subPath and runs the subclass's calculateDefaults. That step fills
 * additionalKeys, often through derive, or appends raw HOCON to additionalConfig, and both are
 * parsed at the end. Keys are relative to subPath and get it as a prefix when parsed. Unresolved
 * substitutions are reported as UserErrors with hints.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigUtil
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.error.UserError
import java.util.Locale
import org.tinylog.kotlin.Logger

abstract class ConfigEnhancer {

    // Calculates a value for dest from the value of src, unless dest is already set.
    protected fun derive(src: String, dest: String, block: (String) -> String?): Unit = config.run {
        // If src can't be read because it holds an unresolved substitution, it is read again with
        // the keys calculated so far as fallback.
        val (overriden, conf) = try {
            (if (hasPath(src)) getString(src) else null) to this
        } catch (e: ConfigException.NotResolved) {
            config.withFallback(parseAdditionalKeysToConfig()).getPartiallyResolved().run {
                (if (hasPath(src)) getString(src) else null) to this
            }
        }
        val existingContributed = additionalKeys[src]
        // Only fills dest when src has a value, from the config or an earlier derived key, and
        // dest has none from either; so derive(a, b) must run before derive(b, c) for c to be
        // filled.
        if ((overriden != null || existingContributed != null) && !(conf.hasPath(dest) || additionalKeys.containsKey(dest))) {
            val existing = overriden ?: existingContributed!!
            // A null from block leaves dest unset; for example a src of "Foo" with a lowercasing
            // block stores "foo" under dest.
            val alternate = block(existing) ?: return
            additionalKeys[dest] = alternate
        }
    }

    abstract fun calculateDefaults()

    protected val additionalKeys = HashMap<String, String>()
    /**
     * Raw HOCON text appended after the sorted keys, so in the parsed text its later duplicate
     * keys override earlier ones, with objects merged.
     */
    protected val additionalConfig = StringBuilder()

    protected lateinit var config: Config
    lateinit var rootConfig: Config
    var subPath: String? = null

    open fun enhancedDefaults(staticDefaults: Config) = staticDefaults

    fun enhance(baseConfig: Config): Config = try {
        baseConfig.getPartiallyResolved().also {
            rootConfig = it
            // config is the subtree at subPath, or the root itself when subPath is null.
            config = subPath?.let { rootConfig.getObject(it).toConfig() } ?: rootConfig
            calculateDefaults()
        }
    } catch (e: ConfigException.NotResolved) {
        Logger.debug(e) { "Checking default values fail with: ${baseConfig.getJson()}\n${baseConfig.getPartiallyResolved().getJson()}" }
        val listing =
            mutableListOf("Make sure you've filled out the mandatory fields.",
                "Check that your inputs list doesn't indirectly depend on a value being calculated from it.",
                "Try setting auto-calculated values like app.fsname or app.version explicitly."
            )
        val prefix = "substitution not resolved: "
        // Takes the message from "substitution not resolved: " onward, capitalises it, strips the
        // ConfigReference( wrapper and puts it first in the list.
        val reference = e.message?.let { it.indexOf(prefix).takeIf { idx -> idx >= 0 }?.let { idx -> it.substring(idx) } }
        if (reference != null) listing.add(0, reference.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }.replace("ConfigReference(", "").removeSuffix(")"))

        throw UserError("Default values can't be resolved.\n" + listing.bulletedList())
    } catch (e: Exception) {
        Logger.debug { "Enhancer problem with: ${baseConfig.getJson()}" }
        throw e
    }.run {
        try {
            parseAdditionalKeysToConfig().also {
                if (it.entrySet().isNotEmpty())
                    Logger.debug { "Added defaults\n${it.getCompressedJson(pretty = true)}" }
            }
        } catch (e: ConfigException.UnresolvedSubstitution) {
            throw UserError(
                "Unable to resolve a substitution, make sure the path is absolute not relative: ${e.message!!.substringAfterLast(
                    ':').trim()}")
        }
    }

    // Lists, null, booleans and integers are written unquoted; everything else as a quoted string.
    private fun parseAdditionalKeysToConfig(): Config = ConfigFactory.parseString(
        additionalKeys.map {
            // For example "42" and "[a, b]" stay unquoted, but "1.5" fails toIntOrNull and becomes
            // the string "1.5".
            if (
                (it.value.startsWith("[") && it.value.endsWith("]")) ||
                        it.value == "null" || it.value == "true" || it.value == "false" ||
                        it.value.toIntOrNull() != null
            ) "${subPath?.plus(".").orEmpty()}${it.key} = ${it.value}"
            else "${subPath?.plus(".").orEmpty()}${it.key} = ${ConfigUtil.quoteString(it.value)}"
        }.sorted().joinToLines() + "\n\n" + additionalConfig,
        ConfigParseOptions.defaults()
            .setOriginDescription("Calculated defaults"))
}
