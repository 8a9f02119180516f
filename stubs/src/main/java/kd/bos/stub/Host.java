/*
 * Stand-in for the host program: the platform's part of starting the module's plug-ins (its scheduler, form
 * operations, exports and list views). Arguments: data folders (CSV files, see Store.loadCsv) and quoted commands:
 *   task <task class> key=value ...                  runs AbstractTask.execute with those parameters
 *   export <helper class> <date> [<end date>]        an on-demand export (isTask false): prints the URL it returns
 *   op <form> <operation> <id> ...                   a form operation on stored rows: prints "<id>: <message>" for each
 *                                                    refused row, or "ok"
 *   list <form> <field,field,...>                    prints the rows of a form
 *   debt <service class> <bill type> <fund org id> <org ids> <start> <end> <currency id> <threshold>
 *                                                    the debt-detail form: prints billF7Evt's filter, queryBizData's
 *                                                    beans, and the model billCloseCallBack fills for each bean's bill
 */
package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) {
        Store.conn();
        int failures = 0;
        for (String arg : args) {
            Path dir = Paths.get(arg);
            try {
                if (Files.isDirectory(dir)) {
                    Store.loadFolder(dir);
                } else {
                    run(arg.trim().split("\\s+"));
                }
            } catch (Exception e) {
                failures++;
                System.out.println("error: " + arg + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
        System.exit(failures == 0 ? 0 : 1);
    }

    static void run(String[] words) throws ReflectiveOperationException {
        switch (words[0]) {
            case "list":
                list(words[1], words.length > 2 ? words[2] : "id");
                break;
            case "task":
                Map<String, Object> params = new HashMap<>();
                for (String pair : Arrays.copyOfRange(words, 2, words.length)) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], kv[1]);
                }
                ((AbstractTask) Class.forName(words[1]).getDeclaredConstructor().newInstance()).execute(new RequestContext(), params);
                System.out.println("ok");
                break;
            case "export":
                Object helper = Class.forName(words[1]).getDeclaredConstructor().newInstance();
                Date date = (Date) Store.parse("date", words[2]);
                Object url = words.length > 3
                        ? helper.getClass().getMethod("executeReportExport", Date.class, Date.class, boolean.class)
                                .invoke(helper, date, Store.parse("date", words[3]), false)
                        : helper.getClass().getMethod("executeReportExport", Date.class, boolean.class).invoke(helper, date, false);
                System.out.println(url);
                break;
            case "op":
                List<Long> ids = Arrays.stream(words, 3, words.length).map(Long::valueOf).collect(Collectors.toList());
                List<String> messages = Operations.run(words[1], words[2], ids);
                System.out.println(messages.isEmpty() ? "ok" : String.join(System.lineSeparator(), messages));
                break;
            case "debt":
                debt(words);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** One line of field names, then one tab-separated line per row, in id order. */
    static void list(String form, String fields) {
        List<String> names = Sql.split(fields);
        System.out.println(String.join("\t", names));
        for (DynamicObject row : Entities.query(form, fields, null, "id")) {
            System.out.println(names.stream().map(name -> text(row.get(Sql.item(name)[1]))).collect(Collectors.joining("\t")));
        }
    }

    /**
     * The debt-detail form with the threshold (in units of ten thousand) under key 999, no bill numbers or creditor
     * names excluded, internal loans not offset, bizdate = the period end; each bean's bill is found by its billno.
     */
    static void debt(String[] words) throws ReflectiveOperationException {
        Object service = Class.forName(words[1]).getDeclaredConstructor().newInstance();
        String billType = words[2];
        DynamicObject fundOrg = Entities.loadOne("bos_org", Long.valueOf(words[3]));
        Set<Long> orgs = Arrays.stream(words[4].split(",")).map(Long::valueOf).collect(Collectors.toSet());
        Date start = (Date) Store.parse("date", words[5]);
        Date end = (Date) Store.parse("date", words[6]);
        Map<Long, Pair<Long, BigDecimal>> amtByOrg = Map.of(999L, Pair.of(Long.valueOf(words[7]), new BigDecimal(words[8])));
        List<QFilter> filters = new ArrayList<>();
        service.getClass().getMethod("billF7Evt", DynamicObject.class, Date.class, Set.class, Set.class, Map.class, boolean.class, Set.class, List.class)
                .invoke(service, fundOrg, end, orgs, new HashSet<>(), amtByOrg, false, new HashSet<>(), filters);
        filters.forEach(filter -> System.out.println("filter: " + filter));
        Map<String, Date> dateMap = Map.of("reportperiod_startdate", start, "reportperiod_enddate", end, "bizdate", end);
        List<?> beans = (List<?>) service.getClass().getMethod("queryBizData", DynamicObject.class, Set.class, Set.class, Map.class, boolean.class, Set.class, Map.class)
                .invoke(service, fundOrg, new HashSet<>(), orgs, amtByOrg, false, new HashSet<>(), dateMap);
        for (Object bean : beans) {
            System.out.println("bean: " + SerializationUtils.toJsonString(bean));
            QFilter byNumber = new QFilter("billno", "=", bean.getClass().getMethod("getDebtBillNo").invoke(bean));
            for (DynamicObject bill : Entities.load(billType, Entities.ids(billType, byNumber.toArray()))) {
                MapDataModel model = new MapDataModel();
                model.setValue("fundorg", fundOrg);
                model.setValue("reportperiod_startdate", start);
                model.setValue("reportperiod_enddate", end);
                service.getClass().getMethod("billCloseCallBack", String.class, DynamicObject.class, IDataModel.class).invoke(service, billType, bill, model);
                System.out.println("model: " + fields(model.getValues()));
                model.getRows().forEach((row, values) -> System.out.println("model row " + row + ": " + fields(values)));
            }
        }
    }

    static String fields(Map<String, Object> values) {
        return values.entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue())).collect(Collectors.joining(", "));
    }

    static String text(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("HH:mm:ss").format((Date) value);
            return new SimpleDateFormat("00:00:00".equals(time) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? "" : value.toString();
    }
}
