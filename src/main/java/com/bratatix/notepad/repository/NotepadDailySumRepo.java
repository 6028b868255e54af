/*
 * Builds a per-day running total of note lines from blame records and stores it as "date: total"
 * lines in a file inside the notepad directory. It can also read that file back, append a single
 * day, and draw the totals as a PNG line chart. generateDateSumFromBlame rewrites the file from
 * scratch, appendDailyNoteSum adds to its end, and getDailyNoteSumFromFile returns the entries in
 * file order, ready for generateDailyNoteSumChart. Dates use the yyyy/MM/dd form of
 * SimpleDateFormatUtils, whose parser turns them back into timestamps for the chart.
 */
package com.bratatix.notepad.repository;

import com.bratatix.common.util.SimpleDateFormatUtils;
import com.bratatix.common.util.TimeUtils;
import com.bratatix.notepad.model.Blame;
import com.bratatix.notepad.util.Const;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * 笔记日总数
 */
public class NotepadDailySumRepo {
    private static final Logger log = Logger.getLogger(NotepadDailySumRepo.class.getName());

    /**
     * Each entry begins with a newline, so the file starts with an empty line and has no trailing
     * newline; the reader skips that empty line because it does not match DAILY_SUM_REGEX.
     */
    private static final String DAILY_SUM_FORMAT = "\n%s: %s";
    private static final String DAILY_SUM_REGEX = ".*: .*";
    private static final File DAILY_SUM_FILE = new File(Const.NOTEPAD_DIRECTORY_FILE, Const.DAILY_NOTE_SUM_FILE_NAME);

    /**
     * 通过Blame记录，生成每日的笔记条目总数统计
     *
     * @param blameMap 笔记记录
     * @return 每日的笔记条目总数统计
     */
    @NotNull
    public static LinkedHashMap<String, Integer> generateDateSumFromBlame(@NotNull Map<String, List<Blame>> blameMap) {
        // 定义一个Int类型的Holder，记录当前笔记条目数量
        AtomicInteger sum = new AtomicInteger();

        // 定义日期和总数的Map
        LinkedHashMap<String, Integer> dateSumMap = new LinkedHashMap<>();

        // 处理Map，转换对应的数据
        // 展开Map中的数据，获取每一条笔记记录
        // 按照 时间 -> 文件 -> 内容 顺序排序
        List<Blame> blameList = blameMap.values()
                .stream()
                .flatMap(Collection::stream)
                .sorted(Comparator.<Blame>comparingLong(o -> o.updateDate)
                        .thenComparing(o -> o.fileName)
                        .thenComparing(o -> o.content)
                ).toList();

        // 遍历所有笔记更新记录
        for (Blame blame : blameList) {
            // 给Map中记录每个日期的数据
            // dateSumMap.compute(每条笔记对应日期, (笔记对应日期, 笔记对应日期对应总数) -> {})
            dateSumMap.compute(
                    // 获取每条笔记对应的日期
                    SimpleDateFormatUtils.format_yyyyMMdd(TimeUtils.getTodayStartTime(blame.updateDate)),
                    (s, integer) -> {
                        // 如果对应的日期是空的，那么直接返回对应的数字，就代表跳过这条，不做处理
                        if (s.replaceAll(Const.NOTE_PREFIX, "").trim().isEmpty()) {
                            return integer;
                        }

                        // sum counts every record processed so far, across all files. Because
                        // records are sorted by time, each date's records arrive together, so a
                        // new date starts at the running total and each further record adds one.
                        // Every date therefore ends holding the cumulative number of note lines up
                        // to that day, not that day's own count. Example: two records on day A,
                        // then three on day B, give A the values 1 then 2, and B the values 3, 4
                        // and 5, so A maps to 2 and B to 5.
                        sum.getAndIncrement();

                        if (integer != null) {
                            return integer + 1;
                        } else {
                            return sum.get();
                        }
                    }
            );
        }

        // 将每日总数信息写入文件中
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(DAILY_SUM_FILE))) {
            // FileWriter opened without append has truncated the file, so it ends up holding
            // exactly this map in chronological order; a write failure is only logged and the map
            // is still returned.
            for (Map.Entry<String, Integer> entry : dateSumMap.entrySet()) {
                writer.write(String.format(Locale.CHINA, DAILY_SUM_FORMAT, entry.getKey(), entry.getValue()));
            }
        } catch (Exception e) {
            log.warning("generateDateSumFromBlame() error: " + e.getMessage());
        }

        return dateSumMap;
    }

    /**
     * 将文件中记录的每日笔记条目总数统计读取到Map中
     *
     * @return 每日的笔记条目总数统计记录
     */
    @NotNull
    public static LinkedHashMap<String, Integer> getDailyNoteSumFromFile() {
        // 定义日期和总数的Map
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();

        // 添加每日的笔记条目总数统计
        try (BufferedReader reader = new BufferedReader(new FileReader(DAILY_SUM_FILE))) {
            String line;
            // 遍历每一行
            while ((line = reader.readLine()) != null) {
                // 匹配格式
                if (!line.matches(DAILY_SUM_REGEX)) {
                    continue;
                }

                // 读取对应的日期和总数
                String[] s = line.split(": ");
                // s[0] is the date and s[1] the count. A count that is not an integer throws, ends
                // the loop through the catch below, and leaves only the entries read before it; a
                // missing file likewise yields an empty map. A date seen twice keeps its first
                // position but takes the later value.
                map.put(s[0], Integer.parseInt(s[1]));
            }
        } catch (Exception e) {
            log.warning("getDailyNoteSumFromFile() error: " + e.getMessage());
        }

        return map;
    }

    /**
     * 添加每天笔记的总数
     *
     * @param date 日期
     * @param sum  当天笔记总数
     */
    public static void appendDailyNoteSum(String date, int sum) {
        // The file is opened in append mode and the date is not checked, so an existing date is
        // written again; on reading, the later line's value wins.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(DAILY_SUM_FILE, true))) {
            writer.write(String.format(Locale.CHINA, DAILY_SUM_FORMAT, date, sum));
        } catch (Exception e) {
            log.warning("appendDailyNoteSum() date = " + date + ", sum = " + sum + ", error: " + e.getMessage());
        }
    }

    /**
     * 根据每日的笔记数量，生成数量日变化统计图
     */
    public static void generateDailyNoteSumChart(@NotNull LinkedHashMap<String, Integer> map) {
        // 创建图表数据源
        XYSeries xySeries = new XYSeries("Daily Note Sum");
        map.forEach((s, integer) -> {
            // 获取日期对应的时间戳
            Date date = SimpleDateFormatUtils.parese_yyyyMMdd(s, new Date());
            // The x value is the date's epoch milliseconds; a key that fails to parse is plotted
            // at the current time.
            xySeries.add(date.getTime(), integer);
        });

        XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(xySeries);

        // 创建折线图
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
                "笔记总条数日变化图",
                "Date",
                "Note Sum",
                dataset,
                false,
                true,
                false
        );

        XYPlot plot = chart.getXYPlot();
        // 获取X轴
        ValueAxis axis = plot.getDomainAxis(0);
        // 如果类型为日期，那么设置日期为指定格式
        if (axis instanceof DateAxis) {
            ((DateAxis) axis).setDateFormatOverride(new SimpleDateFormat("yyyy/MM/dd"));
        }

        // 创建主题样式
        StandardChartTheme mChartTheme = new StandardChartTheme("CN");
        //设置标题字体
        mChartTheme.setExtraLargeFont(new Font("宋体", Font.BOLD, 20));
        // This sets the default theme for charts that ChartFactory creates later; the chart above
        // already exists, so the theme is applied to it directly below.
        ChartFactory.setChartTheme(mChartTheme);

        mChartTheme.apply(chart);

        // 保存为png图片
        try {
            // Overwrites the 720 by 480 PNG in the notepad directory; an I/O failure is only
            // logged.
            ChartUtils.saveChartAsPNG(
                    new File(Const.NOTEPAD_DIRECTORY_FILE, Const.DAILY_NOTE_SUM_CHART_FILE_NAME),
                    chart, 720, 480
            );
        } catch (IOException e) {
            log.warning("generateDailyNoteSumChart() error: " + e.getMessage());
        }
    }
}
