// Host stand-in: the start. It boots the stand-in host, loads the example data under example/,
// runs the host-loaded entry named on the command line, then prints what the run changed:
//   event <entity> <key,key,...>   publishes an entity event to the plug-in subscribed to it
//   task <class> [name=value ...]  runs a scheduled task with its parameters
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Host {

    private static final AtomicLong EVENT_IDS = new AtomicLong(9_000_000L);

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: event <entity> <key,key,...> | task <class> [name=value ...]");
            System.exit(2);
        }
        reset();
        loadExample();
        Map<String, Set<String>> before = snapshot();
        Object result = run(args);
        System.out.println("== " + String.join(" ", args) + " returned " + result);
        Recorder.calls().forEach(call -> System.out.println("== host: " + call));
        Map<String, Set<String>> after = snapshot();
        for (String table : after.keySet()) {
            for (String row : before.getOrDefault(table, new TreeSet<>())) {
                if (!after.get(table).contains(row)) {
                    System.out.println("== " + table + " - " + row);
                }
            }
            for (String row : after.get(table)) {
                if (!before.getOrDefault(table, new TreeSet<>()).contains(row)) {
                    System.out.println("== " + table + " + " + row);
                }
            }
        }
    }

    /** Empties the host database and the record of calls; registers only the stand-in's own services. */
    public static void reset() {
        Database.reset();
        Recorder.clear();
        Dispatch.clear();
        CalCloseService.register();
        PlanServices.register();
        MmcServices.register();
        MaccServices.register();
        ScmServices.register();
    }

    /** Saves the rows of example/<entity>.json through the ORM. */
    public static void loadExample() {
        for (String entity : Metadata.listResources("example", ".json")) {
            JSONArray rows = JSON.parseArray(Metadata.readResource("example/" + entity + ".json"));
            List<DynamicObject> objects = new ArrayList<>();
            for (Object row : rows) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(object, (JSONObject) row);
                objects.add(object);
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject object, JSONObject row) {
        for (Map.Entry<String, Object> value : row.entrySet()) {
            IDataEntityProperty property = object.getDynamicObjectType().getProperty(value.getKey());
            if (property instanceof EntryProp) {
                for (Object entryRow : (JSONArray) value.getValue()) {
                    fill(object.getDynamicObjectCollection(property.getName()).addNew(), (JSONObject) entryRow);
                }
                continue;
            }
            object.set(property.getName(), Orm.convert(value.getValue(), Orm.typeOf(property)));
        }
    }

    private static Object run(String[] args) throws Exception {
        switch (args[0]) {
            case "event":
                EntityEvent event = new EntityEvent(EVENT_IDS.incrementAndGet(), args[1], Arrays.asList(args[2].split(",")));
                IEventServicePlugin plugin = (IEventServicePlugin) Subscriptions.newPlugin("event." + args[1]);
                return plugin == null ? null : plugin.handleEvent(event);
            case "task":
                Map<String, Object> params = new HashMap<>();
                for (String param : Arrays.copyOfRange(args, 2, args.length)) {
                    params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
                }
                ((AbstractTask) Class.forName(args[1]).getDeclaredConstructor().newInstance()).execute(RequestContext.get(), params);
                return "done";
            default:
                throw new IllegalArgumentException("Unknown entry " + args[0]);
        }
    }

    private static Map<String, Set<String>> snapshot() {
        Map<String, Set<String>> tables = new TreeMap<>();
        for (String table : Database.tables()) {
            Set<String> rows = new TreeSet<>();
            for (Map<String, Object> row : Database.query("SELECT * FROM " + table)) {
                row.replaceAll((column, value) -> value instanceof java.math.BigDecimal
                        ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                rows.add(row.toString());
            }
            tables.put(table, rows);
        }
        return tables;
    }
}
