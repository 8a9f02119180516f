package kd.tmc.sar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.sar.business.task.TreasuryBusinessReportTask;

/**
 * Report tests: {@link #reset} loads data, {@link #run} runs the scheduled task for one report letter (querydate 1m)
 * and returns the CSV attached to that report's newest submission record; {n} in data and rows = {@link #day}(n).
 */
public final class ReportTask {

    /** The attached file: its name and its lines, header first. */
    public record Csv(String name, List<String> lines) {
    }

    private static final Pattern DAY = Pattern.compile("\\{(-?\\d+)}");

    private ReportTask() {
    }

    /** Empties the store, loads the reporting organisation (C1234567890, 某某集团有限公司), then the (file name, CSV text) pairs. */
    public static void reset(String... files) {
        String[] all = new String[files.length + 4];
        all[0] = "bos_org.csv";
        all[1] = "id,uniformsocialcreditcode,ffirmname\n1,91310000MA1FL0001X,某某集团有限公司\n";
        all[2] = "sar_submitorgsetting.csv";
        all[3] = "id,org,centralserialnumber,enable\n1,1,C1234567890,1\n";
        for (int i = 0; i < files.length; i++) {
            all[i + 4] = dates(files[i]);
        }
        TestData.reset(all);
    }

    /** Runs TreasuryBusinessReportTask as the scheduler does, with querydate=1m and reporttype=letter. */
    public static Csv run(String letter) {
        new TreasuryBusinessReportTask().execute(new RequestContext(), Map.of("querydate", "1m", "reporttype", letter));
        DynamicObjectCollection records = QueryServiceHelper.query("q", "sar_submitfiledownload", "id",
                new QFilter("reporttype", "=", letter).and("isnew", "=", true).toArray(), "id desc");
        if (records.isEmpty()) {
            throw new AssertionError("no submission record for report " + letter);
        }
        DynamicObject file = QueryServiceHelper.query("bos_attachment", "name,url", new QFilter("formid", "=", "sar_submitfiledownload")
                .and("interid", "=", records.get(0).getString("id")).and("attachmentkey", "=", "attachmentpanel").toArray()).get(0);
        try {
            return new Csv(file.getString("name"), Files.readAllLines(kd.bos.stub.Files.path(file.getString("url"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The report date of querydate 1m (last month's last day) moved by n days, as yyyy-MM-dd. */
    public static String day(int n) {
        return DateUtils.formatString(DateUtils.getNextDay(DateUtils.getLastDateOfAnyMonth(new Date(), -1), n), "yyyy-MM-dd");
    }

    /** A data line of a report: comcode, comname and the report date, then the given cells. */
    public static String row(String cells) {
        return "91310000MA1FL0001X,某某集团有限公司," + day(0) + (cells.isEmpty() ? "" : "," + dates(cells));
    }

    private static String dates(String text) {
        Matcher m = DAY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, day(Integer.parseInt(m.group(1))));
        }
        return m.appendTail(out).toString();
    }
}
