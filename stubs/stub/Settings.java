package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in: reads stub-settings.json from the class path for the other stand-ins in stubs/.
 */
public final class Settings {
    public static final JsonObject ROOT = JsonParser.parseReader(new InputStreamReader(
            Settings.class.getResourceAsStream("/stub-settings.json"), StandardCharsets.UTF_8)).getAsJsonObject();

    private Settings() {
    }

    public static String get(String section, String name) {
        return ROOT.getAsJsonObject(section).get(name).getAsString();
    }
}
