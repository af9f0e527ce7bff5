// Host stand-in internals: builds the entity metadata from the JSON files under metadata/ on the
// class path, one file per entity: number, table, dbroute, pk ("long" or "string"), pkcolumn (default
// "fid"), fields (name, type, column, group, entity; a flex field also its flextype) and entries (name,
// table, link, fields, entries); an entity whose rows are other entities' rows names the query of its
// table as "view".
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {

    private static final String DIR = "metadata";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<EntityType, EntityType> PARENTS = new ConcurrentHashMap<>();
    private static final Map<String, String> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> REFERENCE_TYPES = new ConcurrentHashMap<>();
    private static final List<String> PLAIN_EXCLUDED = Arrays.asList("basedata", "mulbasedata", "flex");

    private Metadata() {
    }

    public static boolean exists(String number) {
        return number != null && (TYPES.containsKey(number) || loader().getResource(DIR + "/" + number + ".json") != null);
    }

    public static MainEntityType get(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            type = build(json(number));
            MainEntityType known = TYPES.putIfAbsent(number, type);
            type = known == null ? type : known;
        }
        return type;
    }

    /**
     * The type that a reference to the entity holds. As in the host, a reference's type ends: it has
     * the entity's fields, and each reference among them holds only the plain fields of its own
     * entity (no references, flex fields or entries).
     */
    public static MainEntityType referenceType(String number) {
        return REFERENCE_TYPES.computeIfAbsent(number, key -> {
            MainEntityType type = build(json(key));
            for (IDataEntityProperty property : type.getFields().values()) {
                if (property.getClass() == BasedataProp.class && exists(((BasedataProp) property).getBaseEntityId())) {
                    JSONObject plain = json(((BasedataProp) property).getBaseEntityId());
                    plain.remove("entries");
                    array(plain, "fields").removeIf(field -> PLAIN_EXCLUDED.contains(((JSONObject) field).getString("type")));
                    ((BasedataProp) property).setComplexType(build(plain));
                }
            }
            return type;
        });
    }

    /** The query whose rows the entity's table shows ("view"), or null for an entity with a table of its own. */
    public static String view(String number) {
        get(number);
        return VIEWS.get(number);
    }

    /** The head of an entry, or the entry of a sub-entry. */
    public static EntityType parentOf(EntityType entryType) {
        return PARENTS.get(entryType);
    }

    /** The numbers of every entity that has a metadata file. */
    public static List<String> allNumbers() {
        return listResources(DIR, ".json");
    }

    /** The names, without the suffix, of the files with that suffix in a class-path folder. */
    public static List<String> listResources(String dir, String suffix) {
        TreeSet<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader().getResources(dir))) {
                File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(suffix)) {
                        names.add(file.getName().substring(0, file.getName().length() - suffix.length()));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    public static String readResource(String path) {
        try (InputStream in = loader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + path);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject json(String number) {
        return JSON.parseObject(readResource(DIR + "/" + number + ".json"));
    }

    private static ClassLoader loader() {
        return Metadata.class.getClassLoader();
    }

    private static MainEntityType build(JSONObject json) {
        if (json.containsKey("view")) {
            VIEWS.put(json.getString("number"), json.getString("view"));
        }
        // "bill": true makes a bill's entity type
        MainEntityType main = json.getBooleanValue("bill") ? new BillEntityType(json.getString("number"))
                : new MainEntityType(json.getString("number"));
        main.setDBRouteKey(json.getString("dbroute") == null ? "sys" : json.getString("dbroute"));
        DynamicProperty pk = "string".equals(json.getString("pk")) ? new TextProp() : new LongProp();
        fill(main, json, pk, json.containsKey("pkcolumn") ? json.getString("pkcolumn") : "fid");
        return main;
    }

    private static void fill(EntityType type, JSONObject json, DynamicProperty pk, String pkColumn) {
        type.setAlias(json.getString("table"));
        type.setDisplayName(new LocaleString(json.getString("caption") == null ? type.getName() : json.getString("caption")));
        pk.setName("id");
        pk.setAlias(pkColumn);
        type.setPrimaryKey(pk);
        if (type instanceof EntryType) {
            type.addProperty(property(new JSONObject().fluentPut("name", "seq").fluentPut("type", "integer")));
        }
        for (Object item : array(json, "fields")) {
            JSONObject field = (JSONObject) item;
            if ("mulbasedata".equals(field.getString("type"))) {
                EntryType values = new EntryType(field.getString("name"));
                values.setAlias(field.getString("table"));
                DynamicProperty key = new LongProp();
                key.setName("id");
                key.setAlias("fpkid");
                values.setPrimaryKey(key);
                values.addProperty(property(new JSONObject().fluentPut("name", "fbasedataid").fluentPut("type", "basedata")
                        .fluentPut("entity", field.getString("entity")).fluentPut("column", "fbasedataid")));
                PARENTS.put(values, type);
                type.addProperty(new MulBasedataProp(values));
            } else {
                type.addProperty(property(field));
            }
        }
        for (Object item : array(json, "entries")) {
            JSONObject entryJson = (JSONObject) item;
            String name = entryJson.getString("name");
            EntryType entry = entryJson.getBooleanValue("link") ? new LinkEntryType(name) : new EntryType(name);
            fill(entry, entryJson, new LongProp(), type instanceof EntryType ? "fdetailid" : "fentryid");
            PARENTS.put(entry, type);
            type.addProperty(new EntryProp(entry));
        }
    }

    private static JSONArray array(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key) : new JSONArray();
    }

    private static DynamicProperty property(JSONObject json) {
        String type = json.getString("type");
        DynamicProperty property;
        switch (type) {
            case "text": property = new TextProp(); break;
            case "multilang": property = new MuliLangTextProp(); break;
            case "combo": property = new ComboProp(); break;
            case "decimal": property = new DecimalProp(); break;
            case "qty": property = new QtyProp(); break;
            case "integer": property = new IntegerProp(); break;
            case "long": property = new LongProp(); break;
            case "boolean": property = new BooleanProp(); break;
            case "date": property = new DateProp(); break;
            case "datetime": property = new DateTimeProp(); break;
            case "basedata":
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setBaseEntityId(json.getString("entity"));
                property = basedataProp;
                break;
            case "flex":
                FlexProp flexProp = new FlexProp();
                flexProp.setBaseEntityId(json.getString("entity"));
                flexProp.setFlexTypeId(json.getIntValue("flextype"));
                property = flexProp;
                break;
            default: throw new IllegalArgumentException("Unknown field type " + type);
        }
        String name = json.getString("name");
        property.setName(name);
        property.setAlias(json.containsKey("column") ? json.getString("column") : "f" + name);
        property.setTableGroup(json.getString("group"));
        property.setDisplayName(new LocaleString(json.getString("caption") == null ? name : json.getString("caption")));
        return property;
    }
}
