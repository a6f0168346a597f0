/* Stand-in host: plays the host from JSON scripts and prints what a user would see. A script holds
   "metadata" (business objects) and "data" (rows per entity), inline or as a file path beside the script,
   then "form" and "params" to open a form and "steps" to act on the form the user works in:
   {"set": {field: value}}, {"entry": {entry: [rows]}}, {"op": key}, {"click": key},
   {"check": {tree: [node ids]}}, {"search": {searchBox: text}}, {"f7": {field: id}}, {"select": [ids]},
   {"close": true}, {"show": true}. The form is shown at the end unless it closed. */
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;

public final class Runner {
    private static final List<String> OUTPUT = new ArrayList<>();

    private Runner() {
    }

    public static void say(String line) {
        OUTPUT.add(line);
        System.out.println(line);
    }

    /** Everything said since the last run started. */
    public static List<String> output() {
        return OUTPUT;
    }

    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            Path path = Paths.get(arg);
            run(JSON.parseObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)), path.toAbsolutePath().getParent());
        }
    }

    /** Loads the script's metadata and data, opens its form, plays its steps; returns the opened form. */
    public static FormView run(JSONObject script, Path dir) throws IOException {
        OUTPUT.clear();
        Metadata.clear();
        DataStore.clear();
        if (script.containsKey("metadata")) {
            Metadata.load((List<?>) part(script.get("metadata"), dir));
        }
        if (script.containsKey("data")) {
            DataStore.load((JSONObject) part(script.get("data"), dir));
        }
        if (script.containsKey("import")) {
            ImportHost.run(script.get("import"), dir);
        }
        if (!script.containsKey("form")) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(script.getString("form"));
        if (script.containsKey("params")) {
            parameter.getCustomParams().putAll(script.getJSONObject("params"));
        }
        FormView top = new FormView(parameter, null);
        if (script.containsKey("steps")) {
            for (Object step : script.getJSONArray("steps")) {
                step(top.current(), (JSONObject) step);
            }
        }
        if (!top.current().isClosed()) {
            say(top.current().show());
        }
        return top;
    }

    static Object part(Object value, Path dir) throws IOException {
        return value instanceof String ? JSON.parse(new String(Files.readAllBytes(dir.resolve((String) value)), StandardCharsets.UTF_8)) : value;
    }

    /** Plays one step on the given form. */
    public static void step(FormView form, JSONObject step) {
        say("> " + step);
        for (Map.Entry<String, Object> action : step.entrySet()) {
            Object value = action.getValue();
            switch (action.getKey()) {
                case "set":
                    ((JSONObject) value).forEach(form.getModel()::setValue);
                    break;
                case "entry":
                    ((JSONObject) value).forEach((entry, rows) -> {
                        TableValueSetter setter = new TableValueSetter();
                        List<JSONObject> list = ((List<?>) rows).isEmpty() ? new ArrayList<>() : JSON.parseArray(JSON.toJSONString(rows), JSONObject.class);
                        list.stream().flatMap(row -> row.keySet().stream()).distinct().forEach(setter::addField);
                        list.forEach(row -> setter.addRow(setter.getFields().stream().map(row::get).toArray()));
                        form.getModel().deleteEntryData(entry);
                        form.getModel().batchCreateNewEntryRow(entry, setter);
                    });
                    break;
                case "op":
                    form.invokeOperation((String) value);
                    break;
                case "click":
                    form.<Control>getControl((String) value).click();
                    break;
                case "check":
                    ((JSONObject) value).forEach((tree, ids) -> {
                        List<String> checked = form.<TreeView>getControl(tree).getTreeState().getCheckedNodeIds();
                        checked.clear();
                        ((List<?>) ids).forEach(id -> checked.add(id.toString()));
                    });
                    break;
                case "search":
                    ((JSONObject) value).forEach((box, text) -> form.<Search>getControl(box).enter((String) text));
                    break;
                case "f7":
                    ((JSONObject) value).forEach(form::f7);
                    break;
                case "select":
                    form.select((List<?>) value);
                    break;
                case "close":
                    form.close();
                    break;
                case "show":
                    say(form.show());
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + action.getKey());
            }
        }
    }
}
