package example

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigEnhancer
import hydraulic.utils.error.UserError
import java.io.File

// A caller's part: the library's users hand in their own view and enhancer like these.

/** Calculates a file-system name from the display name, and a package name from that. */
class AppEnhancer : ConfigEnhancer() {
    override fun calculateDefaults() {
        derive("display-name", "fsname") { it.lowercase().replace(' ', '-') }
        // Runs after the first derive, so it sees fsname. "My App" gives "my-app", then
        // "com.example.myapp".
        derive("fsname", "package-name") { "com.example.${it.replace("-", "")}" }
    }
}

/** The "app" section of a config file, over AppConfig.defaults.conf, checked by AppConfig.validation.conf. */
class AppConfig(config: Config) : BaseConfigView(config, "app", enhancer = AppEnhancer())

fun main(args: Array<String>) {
    val fileName = args[0]
    try {
        // Config exceptions come back as a UserError naming the file, so the user sees a message,
        // not a stack trace.
        println(BaseConfigView.rethrowErrors(fileName) {
            // A missing file throws FileNotFoundException, which rethrowErrors passes through
            // unconverted.
            AppConfig(ConfigFactory.parseFile(File(fileName), ConfigParseOptions.defaults().setAllowMissing(false)))
        })
    } catch (e: UserError) {
        println(e.message)
    }
}
