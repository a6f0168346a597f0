/* Stand-in host: an open form. It reads form/<formId>.json from the classpath ({"plugins", "fields",
   "entries", "controls"}), builds the model and controls, runs the plug-ins' events, opens child forms and
   fires the parent's closedCallBack when a child closes. A ListShowParameter opens the list of an entity. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView, IPageCache {
    private final FormShowParameter parameter;
    private final FormView parent;
    private FormView child;
    private final MainEntityType type;
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        JSONObject form = parameter instanceof ListShowParameter ? new JSONObject() : definition(parameter.getFormId());
        JSONObject fields = form.getJSONObject("fields") == null ? new JSONObject() : form.getJSONObject("fields");
        JSONObject entries = form.getJSONObject("entries") == null ? new JSONObject() : form.getJSONObject("entries");
        type = Metadata.formType(parameter.getFormId(), fields, entries);
        model = new AbstractFormDataModel(type) {
            @Override
            protected void propertyChanged(PropertyChangedArgs args) {
                plugins.forEach(plugin -> plugin.propertyChanged(args));
            }
        };
        List<Map.Entry<String, Object>> allFields = new ArrayList<>(fields.entrySet());
        entries.values().forEach(entry -> allFields.addAll(((JSONObject) entry).entrySet()));
        allFields.forEach(field -> controls.put(field.getKey(), field.getValue().toString().startsWith("basedata")
            ? new BasedataEdit(field.getKey()) : new FieldEdit(field.getKey())));
        if (form.getJSONObject("controls") != null) {
            form.getJSONObject("controls").forEach((key, kind) -> controls.put(key, control(key, (String) kind)));
        }
        if (form.getJSONArray("plugins") != null) {
            for (String name : form.getJSONArray("plugins").toJavaList(String.class)) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("plug-in " + name + " cannot start", e);
                }
            }
        }
        Runner.say("opened " + describe(parameter));
        if (parameter instanceof ListShowParameter) {
            Runner.say("  rows: " + Arrays.stream(listRows()).map(row -> row.getString("id") + " " + row.getString("number")
                + " " + row.getString("name")).collect(Collectors.toList()));
        }
        EventObject event = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(event));
        plugins.forEach(plugin -> plugin.afterCreateNewData(event));
        plugins.forEach(plugin -> plugin.afterBindData(event));
    }

    private static JSONObject definition(String formId) {
        try (InputStream in = FormView.class.getResourceAsStream("/form/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form definition form/" + formId + ".json");
            }
            return JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Control control(String key, String kind) {
        switch (kind) {
            case "TreeView":
                return new TreeView(key);
            case "Search":
                return new Search(key);
            case "Html":
                return new Html(key);
            case "CustomControl":
                return new CustomControl(key);
            default:
                return new Control(key);
        }
    }

    private static String describe(FormShowParameter p) {
        String text = p.getFormId() + " " + JSON.toJSONString(p.getCustomParams());
        if (p instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) p;
            text += " list of " + list.getBillFormId() + (list.isMultiSelect() ? " (multi-select)" : "")
                + (list.getListFilterParameter() == null ? "" : " filters " + list.getListFilterParameter().getQFilters())
                + (list.getSelectedRows() == null ? "" : " selected " + Arrays.toString(list.getSelectedRows()));
        }
        return text;
    }

    private DynamicObject[] listRows() {
        ListShowParameter list = (ListShowParameter) parameter;
        List<QFilter> filters = list.getListFilterParameter() == null ? new ArrayList<>() : list.getListFilterParameter().getQFilters();
        return DataStore.query(list.getBillFormId(), filters.toArray(new QFilter[0]));
    }

    /** The form the user works in: the newest open child, or this form. */
    public FormView current() {
        return child == null ? this : child.current();
    }

    public Set<String> getHidden() {
        return hidden;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs an operation: the plug-ins may cancel it before; after it they hear it ran. */
    public boolean invokeOperation(String key) {
        AbstractOperate operate = new AbstractOperate(key) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            Runner.say("operation " + key + " cancelled");
            return false;
        }
        plugins.forEach(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(operate)));
        return true;
    }

    /** The value selector of a base-data field: the plug-ins see its parameter, then the row with this id is set. */
    public void f7(String key, Object id) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(((BasedataProp) type.getProperty(key)).getBaseEntityId());
        ((BasedataEdit) getControl(key)).fireBeforeF7Select(new BeforeF7SelectEvent(this, type.getProperty(key), list));
        Runner.say("F7 of " + key + ": " + describe(list));
        model.setValue(key, id);
    }

    /** In a list form: the rows with these ids go back to the opener as a ListSelectedRowCollection. */
    public void select(List<?> ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : listRows()) {
            if (ids.stream().anyMatch(id -> String.valueOf(id).equals(row.getString("id")))) {
                rows.add(new ListSelectedRow(row.getPkValue(), row.getString("name"), row.getString("number")));
            }
        }
        returnDataToParent(rows);
        close();
    }

    /** The model values, the hidden keys and what the controls show. */
    public String show() {
        StringBuilder text = new StringBuilder("form " + parameter.getFormId() + ": " + model.getDataEntity());
        text.append(hidden.isEmpty() ? "" : "\n  hidden: " + hidden);
        controls.values().stream().filter(control -> control.show() != null)
            .forEach(control -> text.append("\n  ").append(control.getKey()).append(":\n").append(control.show()));
        return text.toString();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    /**
     * Enable state is dropped in this stub, so show() never reflects it, while the platform's view
     * enables or disables the named controls.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (visible) {
            hidden.removeAll(Arrays.asList(keys));
        } else {
            hidden.addAll(Arrays.asList(keys));
        }
    }

    @Override
    public void showForm(FormShowParameter childParameter) {
        child = new FormView(childParameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Runner.say("returned to parent: " + data);
    }

    @Override
    public void close() {
        Runner.say("closed " + parameter.getFormId());
        closed = true;
        if (parent != null) {
            parent.child = null;
            CloseCallBack callBack = parameter.getCloseCallBack();
            if (callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
            }
        }
    }

    /**
     * Refreshing does nothing in this stub because show() reads the model directly; the platform's
     * view redraws that control on the page.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Tips and errors become lines of the run output rather than messages shown to a user, and
     * tests read them back through Runner.output().
     */
    @Override
    public void showTipNotification(String message) {
        Runner.say("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        Runner.say("error: " + message);
    }
}
