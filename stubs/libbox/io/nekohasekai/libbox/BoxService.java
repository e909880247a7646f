// Stands in for sing-box's libbox (io.nekohasekai.libbox, Go-mobile): one service instance built from a
// config. It checks what sing-box checks before starting (JSON shape, a type on every inbound and
// outbound, local rule-set files present, the log output writable) and keeps its log.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BoxService {
    final TunConfig tun;
    private final File logOutput;
    private final boolean logDisabled;

    private BoxService(TunConfig tun, File logOutput, boolean logDisabled) {
        this.tun = tun;
        this.logOutput = logOutput;
        this.logDisabled = logDisabled;
    }

    /**
     * Only the config is checked here and nothing is built or started, unlike sing-box, whose
     * service also creates each inbound, outbound and route from it.
     */
    static BoxService create(String content, OverrideOptions override) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(content);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        TunConfig tun = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            String type = inbound == null ? "" : inbound.optString("type", "");
            if (type.isEmpty()) throw new Exception("parse inbound[" + i + "]: missing type");
            if (type.equals("tun")) {
                if (tun != null) throw new Exception("parse inbound[" + i + "]: only one tun inbound is supported");
                tun = new TunConfig(inbound, override);
            }
        }
        JSONArray outbounds = root.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || outbound.optString("type", "").isEmpty()) {
                throw new Exception("parse outbound[" + i + "]: missing type");
            }
        }
        JSONObject route = root.optJSONObject("route");
        JSONArray ruleSets = route == null ? null : route.optJSONArray("rule_set");
        for (int i = 0; ruleSets != null && i < ruleSets.length(); i++) {
            JSONObject ruleSet = ruleSets.getJSONObject(i);
            if (!"local".equals(ruleSet.optString("type"))) continue;
            String path = ruleSet.optString("path", "");
            if (!new File(path).isFile()) {
                throw new Exception("initialize rule-set[" + ruleSet.optString("tag", String.valueOf(i))
                        + "]: open " + path + ": no such file or directory");
            }
        }
        JSONObject log = root.optJSONObject("log");
        boolean disabled = log != null && log.optBoolean("disabled", false);
        String output = log == null ? "" : log.optString("output", "");
        File logOutput = output.isEmpty() ? null : new File(output);
        if (logOutput != null && !disabled) {
            try (FileWriter ignored = new FileWriter(logOutput, true)) {
                // opened for append, as sing-box does at start
            } catch (IOException e) {
                throw new Exception("open log output " + output + ": " + e.getMessage());
            }
        }
        return new BoxService(tun, logOutput, disabled);
    }

    void log(String message) {
        SetupOptions options = Libbox.options();
        // Every line is marked INFO and written whatever the config's log level is, unlike
        // sing-box, which filters its log by log.level.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " INFO " + message;
        if (logOutput != null && !logDisabled) {
            try (FileWriter out = new FileWriter(logOutput, true)) {
                out.write(line + "\n");
            } catch (IOException ignored) {
                // the log is best effort once the service runs
            }
        }
        if (options != null && options.debug) System.out.println("libbox: " + line);
    }
}
