/*
 * Checks how BaseConfigView layers a caller's config over defaults, how a ConfigEnhancer derives
 * defaults from other keys, and how rethrowErrors turns config exceptions into UserErrors.
 * TestView reads the "app" subtree and RootView reads the whole tree. TestEnhancer's derivations
 * feed the enhancer test, where the config's values must beat the derived ones.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType
import hydraulic.utils.error.UserError
import java.io.File
import java.io.FileNotFoundException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Scoped to "app", so config holds only that subtree while outerConfig keeps the whole tree.
 */
class TestView(config: Config, enhancer: ConfigEnhancer? = null) : BaseConfigView(config, "app", enhancer = enhancer)

/**
 * Without a path, derived keys sit at top level, so "name" alone gives "fsname".
 */
class RootView(config: Config, enhancer: ConfigEnhancer) : BaseConfigView(config, enhancer = enhancer)

class TestEnhancer : ConfigEnhancer() {
    /**
     * Each derive reads a source key and writes a target key; the assertions show the returned
     * text parsed as a config value.
     */
    override fun calculateDefaults() {
        derive("name", "fsname") { it.lowercase() }
        // Chains on the previous derivation: "Hello" becomes "hello", then "/opt/hello".
        derive("fsname", "dir") { "/opt/$it" }
        // In the tests alias is a substitution, so "hello-dir" shows the source resolved before
        // deriving, and an unresolvable source raises a UserError.
        derive("alias", "alias-dir") { "$it-dir" }
        // The caller's "mine" must win over this derived value.
        derive("name", "kept") { "derived" }
        // Asserted as NUMBER, BOOLEAN, NULL, LIST and STRING respectively, so "1.5" stays text.
        derive("name", "count") { "8" }
        derive("name", "flag") { "true" }
        derive("name", "nothing") { "null" }
        derive("name", "list") { "[1, 2]" }
        derive("name", "ratio") { "1.5" }
        // Returning null leaves the target key absent.
        derive("name", "skipped") { null }
        // Backslash and quotes must come back literally, not as escapes.
        derive("name", "path") { "C:\\$it \"q\"" }
    }

    /**
     * Uses the full "app.port" path because static defaults are the outer tree; the caller sets no
     * port, so 443 is read.
     */
    override fun enhancedDefaults(staticDefaults: Config): Config =
        staticDefaults.withValue("app.port", ConfigValueFactory.fromAnyRef(443))
}

class BaseConfigViewTest {
    private fun parse(text: String) = ConfigFactory.parseString(text)

    @Test
    fun `caller's values sit over the defaults, in the subtree, validated and printed as JSON`() {
        // "other" lies outside "app", so only outerConfig sees it.
        val view = TestView(parse("app.port = 8080, other = 1"))
        assertEquals(8080, view.config.getInt("port"))
        assertEquals("Default", view.config.getString("name"))
        assertFalse(view.config.hasPath("other"))
        assertEquals(8080, view.outerConfig.getInt("app.port"))
        assertEquals(1, view.outerConfig.getInt("other"))
        // toString must render outerConfig as JSON that parses back equal.
        assertEquals(view.outerConfig, ConfigFactory.parseString(view.toString(),
            ConfigParseOptions.defaults().setSyntax(com.typesafe.config.ConfigSyntax.JSON)))
        // A list where a number is expected fails validation.
        assertThrows(ConfigException.ValidationFailed::class.java) { TestView(parse("app.port = [1]")) }
    }

    @Test
    fun `the enhancer derives defaults that the caller's values beat`() {
        val config = TestView(parse("app { name = Hello, alias = \${app.fsname}, kept = mine }"), TestEnhancer()).config
        assertEquals("hello", config.getString("fsname"))
        assertEquals("/opt/hello", config.getString("dir"))
        assertEquals("hello-dir", config.getString("alias-dir"))
        assertEquals("mine", config.getString("kept"))
        assertEquals(443, config.getInt("port"))
        assertEquals(
            listOf(ConfigValueType.NUMBER, ConfigValueType.BOOLEAN, ConfigValueType.NULL, ConfigValueType.LIST, ConfigValueType.STRING),
            listOf("count", "flag", "nothing", "list", "ratio").map { config.root()[it]!!.valueType() })
        assertFalse(config.hasPath("skipped"))
        assertEquals("C:\\Hello \"q\"", config.getString("path"))
        assertEquals("hello", RootView(parse("name = Hello"), TestEnhancer()).config.getString("fsname"))
    }

    @Test
    fun `a source that can't be resolved gives a UserError headed by the substitution`() {
        val e = assertThrows(UserError::class.java) { TestView(parse("app.alias = \${missing}"), TestEnhancer()) }
        assertTrue(e.message!!.startsWith("Default values can't be resolved.\n• Substitution not resolved: \${missing}\n"), e.message)
    }

    @Test
    fun `config errors become readable UserErrors`() {
        // Returns the message of the UserError that rethrowErrors raises for the block.
        fun message(block: () -> Any) = assertThrows(UserError::class.java) { BaseConfigView.rethrowErrors("a.conf", block) }.message
        assertEquals("a.conf is incomplete: No configuration setting found for key 'y'", message { parse("x = 1").getString("y") })
        assertEquals("There is a type error in a.conf.", message { parse("x = [1]").getInt("x") })
        assertTrue("`key += value`" in message { parse("x = [[1]]").getStringList("x") }!!)
        assertEquals("There was a problem parsing a.conf.", message { parse("x = {") })
        assertEquals("a.conf: boom", message { throw UserError("boom") })
        val inner = UserError("inner")
        // A UserError cause inside a ConfigException is rethrown as that same object.
        assertSame(inner, assertThrows(UserError::class.java) {
            BaseConfigView.rethrowErrors("a.conf") { throw ConfigException.BadValue("x", "bad", inner) }
        })
        // Exceptions that aren't config errors pass through unwrapped.
        assertThrows(FileNotFoundException::class.java) {
            BaseConfigView.rethrowErrors("a.conf") { ConfigFactory.parseFile(File("missing.conf"), ConfigParseOptions.defaults().setAllowMissing(false)) }
        }
    }
}
