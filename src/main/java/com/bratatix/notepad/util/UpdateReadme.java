/*
 * Rebuilds README.md in the notepad directory from the notes' git blame data and content. main
 * sets the time zone, loads UpdateReadme.properties, installs the two filename filters in Const,
 * pulls the repository and gathers per-file blame maps. Each generate method then turns those
 * maps, or data from NotepadContentRepo, into one markdown section, and main writes the sections
 * in a fixed order. The static properties object is shared state read by the section builders, so
 * main must load it before any of them runs. Caught errors are logged as warnings and not
 * rethrown.
 */
package com.bratatix.notepad.util;

import com.bratatix.common.util.NumberUtils;
import com.bratatix.common.util.SimpleDateFormatUtils;
import com.bratatix.notepad.model.Blame;
import com.bratatix.notepad.model.Note;
import com.bratatix.notepad.repository.NotepadContentRepo;
import com.bratatix.notepad.repository.NotepadDailySumRepo;
import com.bratatix.notepad.repository.NotepadGitRepo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.eclipse.jgit.api.Git;
import org.jetbrains.annotations.NotNull;

public class UpdateReadme {

    private static final Logger log = Logger.getLogger(UpdateReadme.class.getName());

    /**
     * Filled once by main with the introduction text, the daily and recent counts, and the two
     * filename regexes.
     */
    public static final Properties properties = new Properties();

    public static void main(String[] args) {

        System.out.println("UpdateReadme Start!!!");

        // Fixes the default zone before any timestamp is formatted or parsed. Dates in the README,
        // the "today" key of the daily count and parsed clipping dates then use China time
        // whatever the host zone is.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));

        try (FileReader reader = new FileReader(
                new File(Const.NOTEPAD_DIRECTORY_FILE, Const.PROPERTIES_FILE_NAME))) {
            properties.load(reader);
        } catch (Exception e) {
            log.warning("Load properties error: " + e.getMessage());
            // Without properties the filters below would have no regex to match, so the run stops
            // before README.md is opened.
            return;
        }

        // The lambda reads the property on every call. String.matches requires the whole file name
        // to match, not just a part of it.
        Const.NOTE_FILENAME_FILTER = (dir, name) -> name.matches(properties.getProperty(Const.NOTE_FILENAME_REGEX));

        Const.RECENT_UPDATE_FILENAME_FILTER = (dir, name) -> name.matches(properties.getProperty(Const.RECENT_UPDATE_FILENAME_REGEX));

        // FileWriter truncates README.md as soon as it opens, so a failure further down leaves it
        // partial or empty. Both resources close in reverse order when the block ends.
        try (
                BufferedWriter writer = new BufferedWriter(new FileWriter(new File(Const.NOTEPAD_DIRECTORY_FILE, "README.md")));
                Git git = NotepadGitRepo.getGit()
        ) {

            assert git != null;

            // Pulling first lets the blame data below reflect the remote's latest commits.
            NotepadGitRepo.pull(git);

            Map<String, List<Blame>> noteBlameMap = NotepadGitRepo.getNoteBlame(git, Const.NOTE_FILENAME_FILTER);

            // Same blame walk as above but with the recent-update filter, which can select a
            // different set of files.
            Map<String, List<Blame>> recentUpdateBlameMap = NotepadGitRepo.getNoteBlame(git, Const.RECENT_UPDATE_FILENAME_FILTER);

            Map<String, List<Blame>> articleBlameMap = NotepadGitRepo.getArticlesBlames(git);

            // The README order follows these writes: header stats, chart link, introduction, daily
            // quotes, recent updates, note table, article table.
            writer.write(generateUpdateTime(noteBlameMap, articleBlameMap));
            writer.newLine();
            writer.write(updateDailyNoteSumChart(noteBlameMap));
            writer.newLine();
            writer.write(generateIntroduction());
            writer.newLine();
            writer.newLine();
            writer.write(generateDailyNotes());
            writer.write(generateNoteRecentUpdate(recentUpdateBlameMap));
            writer.newLine();
            writer.write(generateNoteContent(noteBlameMap));
            writer.newLine();
            writer.write(generateArticleContent(articleBlameMap));
            writer.flush();

        } catch (Exception e) {
            // Only the message is logged, and the End line below still prints.
            log.warning("error: " + e.getMessage());
        }

        System.out.println("UpdateReadme End!!!");
    }

    /**
     * Builds four right-aligned HTML lines: the current time, the total note count from
     * NotepadContentRepo, and the key count of each blame map. A notebook or article therefore
     * counts once per file, however many blamed lines it has.
     */
    private static @NotNull String generateUpdateTime(@NotNull Map<String, List<Blame>> noteBlameMap, @NotNull Map<String, List<Blame>> articleBlameMap) {
        return String.format(Locale.CHINA,
                """
                        <p align="right">更新于: <b>%s</b></p>
                        <p align="right">当前笔记总条数: <b>%s</b></p>
                        <p align="right">当前笔记本数: <b>%s</b></p>
                        <p align="right">当前美文总数: <b>%s</b></p>
                        """,
                SimpleDateFormatUtils.format_yyyyMMddHHmmss(System.currentTimeMillis()),
                NotepadContentRepo.getNoteSize(), noteBlameMap.size(), articleBlameMap.size()
        );
    }

    private static @NotNull String generateIntroduction() {
        // If the introduction key is absent, getProperty returns null and string concatenation
        // appends the text "null".
        return "# 手帐札记本\n" + properties.getProperty(Const.INTRODUCTION);
    }

    @NotNull
    private static String generateDailyNotes() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("## 每日一言").append("\n");

        Note note;
        // Runs up to the daily property count, with 6 passed to parseInt as the default. Each pass
        // asks NotepadContentRepo for one note and stops at the first null, so fewer quotes can
        // appear.
        for (int i = 0, max = NumberUtils.parseInt(properties.getProperty(Const.DAILY), 6); i < max; i++) {
            note = NotepadContentRepo.getNote();
            if (note == null) {
                break;
            }
            // Each quote is a blockquote linking the source name to its file, followed by the note
            // in bold. The blank line closes the quote.
            stringBuilder
                    .append(String.format(Locale.CHINA, "> 来源: [%s](%s)<br>**%s**\n\n", note.from, note.file, note.note));
        }

        return stringBuilder.toString();
    }

    /**
     * Lists the most recently changed lines of the files picked by the recent filter, under a
     * heading per file.
     */
    @NotNull
    private static String generateNoteRecentUpdate(@NotNull Map<String, List<Blame>> blameMap) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("## 最近更新").append("\n");

        // 先获取所有笔记条目的排序list
        List<Blame> blameList = blameMap.values().stream()
                .flatMap(Collection::stream)
                .sorted((o1, o2) -> {
                    // Sorts newest first by updateDate. Ties go to file name, then to line
                    // content, both ascending, so the cut below always picks the same entries.
                    int i = Long.compare(o2.updateDate, o1.updateDate);
                    if (i != 0) {
                        return i;
                    }

                    i = o1.fileName.compareTo(o2.fileName);
                    if (i != 0) {
                        return i;
                    }

                    return o1.content.compareTo(o2.content);
                }).toList();

        // 再获取前N条排好序的条目
        int end = Math.min(blameList.size(), NumberUtils.parseInt(properties.getProperty(Const.RECENT), 16));

        // Keeps the first end entries, where end is the smaller of the list size and the recent
        // property (default 16). With 40 blamed lines and no setting, the 16 newest are kept. The
        // TreeSet then reorders them by Blame's natural ordering and drops any it treats as equal,
        // so output order follows that ordering, not the date sort above.
        TreeSet<Blame> set = new TreeSet<>(blameList.subList(0, end));

        String fileName = null;
        String name;

        for (Blame blame : set) {
            // A new heading starts whenever the file differs from the previous entry, so one
            // file's lines are grouped only when adjacent in the set order. A blank line separates
            // each group after the first.
            if (!Objects.equals(blame.fileName, fileName)) {
                if (fileName != null) {
                    stringBuilder.append("\n");
                }
                fileName = blame.fileName;
                // The heading text is the last path segment with ".md" removed, e.g.
                // "notes/java.md" becomes "java". replace removes every occurrence, not only a
                // suffix.
                name = blame.fileName.substring(fileName.lastIndexOf("/") + 1).replace(".md", "");
                stringBuilder
                        .append(String.format(Locale.CHINA, "### [%s](%s)", name, blame.fileName))
                        .append("\n");
            }
            stringBuilder
                    .append(Const.NOTE_PREFIX)
                    .append(blame.content)
                    .append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Builds a table with one row per notebook file, giving its line count, last update and
     * creation date.
     */
    @NotNull
    private static String generateNoteContent(@NotNull Map<String, List<Blame>> blameMap) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("## 笔记目录").append("\n");

        // Orders by latest change, newest first, then by creation time, newest first, then by path
        // ascending. Paths come from unique map keys, so no two models compare equal and the
        // TreeSet keeps every one.
        class ContentModel implements Comparable<ContentModel> {
            String fileName;
            String name;
            long lastUpdateTime;
            long createTime;
            int sum;

            @Override
            public int compareTo(@NotNull ContentModel o) {
                int i = Long.compare(o.lastUpdateTime, lastUpdateTime);
                if (i != 0) {
                    return i;
                }

                i = Long.compare(o.createTime, createTime);
                if (i != 0) {
                    return i;
                }

                return fileName.compareTo(o.fileName);
            }
        }

        TreeSet<ContentModel> contentModels = new TreeSet<>();

        for (Map.Entry<String, List<Blame>> entry : blameMap.entrySet()) {
            String fileName = entry.getKey();
            List<Blame> list = entry.getValue();

            // A file's newest and oldest blame dates give its "updated" and "created" columns. An
            // empty blame list yields empty Optionals, and that file is left out of the table.
            Optional<Blame> maxBlame = list.stream()
                    .max(Comparator.comparingLong(o -> o.updateDate));
            Optional<Blame> minBlame = list.stream()
                    .min(Comparator.comparingLong(o -> o.updateDate));
            if (maxBlame.isPresent() && minBlame.isPresent()) {
                ContentModel model = new ContentModel();
                model.fileName = fileName;
                model.name = fileName.substring(fileName.lastIndexOf("/") + 1).replace(".md", "");
                model.lastUpdateTime = maxBlame.get().updateDate;
                model.createTime = minBlame.get().updateDate;
                // The count is the number of blamed lines, e.g. a file with 12 blamed lines shows
                // 12.
                model.sum = list.size();
                contentModels.add(model);
            }
        }

        stringBuilder.append("| 笔记名 | 笔记数 | 更新于 | 创建于 |").append("\n");
        stringBuilder.append("| :---: | :---: | :---: | :---: |").append("\n");
        for (ContentModel model : contentModels) {
            stringBuilder.append(
                            String.format(Locale.CHINA,
                                    "| [%s](%s) | **%s** | **%s** | **%s** |",
                                    model.name,
                                    model.fileName,
                                    model.sum,
                                    SimpleDateFormatUtils.format_yyyyMMdd(model.lastUpdateTime),
                                    SimpleDateFormatUtils.format_yyyyMMdd(model.createTime)
                            ))
                    .append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Builds the article table, reading the author and clipping date from each file's "> " lines,
     * with the earliest blame date as fallback.
     */
    @NotNull
    private static String generateArticleContent(@NotNull Map<String, List<Blame>> blameMap) {
        StringBuilder stringBuilder = new StringBuilder();

        String linePredix = "> ";
        // Matches a whole quote line holding the clipping date and time. spf below parses the same
        // layout, so a line that passes this regex can be turned into a timestamp.
        String dateRegex = linePredix + "摘录于\\d{4}年\\d{1,2}月\\d{1,2}日 \\d{1,2}:\\d{1,2}";
        String authorPredix = linePredix + "作者：";
        String formatWithAuthor = "| [%s](%s) | **%s** | **%s** |";
        String formatWithoutAuthor = "| [%s](%s) | %s | **%s** |";
        // Parses in the default zone that main set.
        SimpleDateFormat spf = new SimpleDateFormat(linePredix + "摘录于yyyy年M月d日 HH:mm");

        stringBuilder.append("## 美文目录").append("\n");

        // Newest clipping first, ties broken by path. Paths are unique map keys, so every article
        // stays in the set.
        class ContentModel implements Comparable<ContentModel> {
            String fileName;
            String name;
            String author = "";
            long createTime;

            @Override
            public int compareTo(@NotNull ContentModel o) {
                int i = Long.compare(o.createTime, createTime);
                if (i != 0) {
                    return i;
                }

                return fileName.compareTo(o.fileName);
            }
        }

        TreeSet<ContentModel> contentModels = new TreeSet<>();

        for (Map.Entry<String, List<Blame>> entry : blameMap.entrySet()) {
            String fileName = entry.getKey();
            List<Blame> list = entry.getValue();

            Optional<Blame> minBlame = list.stream()
                    .min(Comparator.comparingLong(o -> o.updateDate));

            // A file with no blamed lines has no fallback date, so it is skipped before its
            // contents are read.
            if (minBlame.isEmpty()) {
                continue;
            }

            ContentModel model = new ContentModel();
            model.fileName = fileName;
            model.name = fileName.substring(fileName.lastIndexOf("/") + 1).replace(".md", "");

            // The map key is used as a path relative to the notepad directory. A read or parse
            // error is logged, and the model keeps whatever was set before the failure.
            try (
                    BufferedReader reader = new BufferedReader(new FileReader(new File(Const.NOTEPAD_DIRECTORY_FILE, fileName)))
            ) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.startsWith(linePredix)) {
                        continue;
                    }

                    // Each matching line overwrites createTime, so the last date line in the file
                    // wins, and the author below works the same way.
                    if (line.matches(dateRegex)) {
                        // > 摘录于2024年1月18日 10:07
                        model.createTime = spf.parse(line).getTime();
                        continue;
                    }

                    // > 作者：xxx
                    if (line.startsWith(authorPredix)) {
                        // replace strips every occurrence of the prefix, and trim drops
                        // surrounding spaces, e.g. "> 作者： abc " gives "abc".
                        model.author = line.replace(authorPredix, "").trim();
                    }
                }
            } catch (Exception e) {
                log.warning("generateArticleContent readFile file = " + fileName + ", error: " + e.getMessage());
            }

            // Zero means no date line was parsed, so the file's earliest blame date is used
            // instead.
            if (model.createTime == 0) {
                model.createTime = minBlame.get().updateDate;
            }

            contentModels.add(model);
        }

        stringBuilder.append("| 文章名 | 作者 | 摘录于 |").append("\n");
        stringBuilder.append("| :---: | :---: | :---: |").append("\n");
        for (ContentModel model : contentModels) {
            // The author column is bold only when an author was found. Otherwise the empty string
            // fills the plain column.
            stringBuilder.append(
                            String.format(
                                    Locale.CHINA,
                                    model.author != null && !model.author.isEmpty() ? formatWithAuthor : formatWithoutAuthor,
                                    model.name,
                                    model.fileName,
                                    model.author,
                                    SimpleDateFormatUtils.format_yyyyMMdd(model.createTime)
                            ))
                    .append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * 笔记的日统计的曲线图文件更新
     *
     * @param blameMap blameMap
     * @return markdown格式的日统计的曲线图的Url地址
     */
    @NotNull
    private static String updateDailyNoteSumChart(@NotNull Map<String, List<Blame>> blameMap) {
        // 先读取记录文件
        LinkedHashMap<String, Integer> dailyNoteSumMap = NotepadDailySumRepo.getDailyNoteSumFromFile();
        // After the loop this holds the last entry of the insertion-ordered map, i.e. the latest
        // recorded day and its count. It stays null when the record gave no entries.
        Map.Entry<String, Integer> dailyNoteSum = null;
        // 拿最后一个
        for (Map.Entry<String, Integer> stringIntegerEntry : dailyNoteSumMap.entrySet()) {
            dailyNoteSum = stringIntegerEntry;
        }

        // With no history, the chart is drawn from per-date counts derived from the blame map, and
        // nothing is appended to the record here.
        if (dailyNoteSum == null) {
            // dailyNoteSumMap为空，第一次运行，统计所有日期
            NotepadDailySumRepo.generateDailyNoteSumChart(NotepadDailySumRepo.generateDateSumFromBlame(blameMap));
        } else {
            // 不为空，获取今日的数据
            String today = SimpleDateFormatUtils.format_yyyyMMdd(System.currentTimeMillis());
            // A new day is recorded only when both the date and the total differ from the last
            // entry. For example, if the last entry holds 120 and today's total is still 120,
            // nothing is added even on a new day, and the chart is redrawn from the unchanged map.
            int size = NotepadContentRepo.getNoteSize();

            // 只有不是重复运行才会进行记录
            if (!today.equals(dailyNoteSum.getKey()) && size != dailyNoteSum.getValue()) {
                // 先把它记录在文件中
                NotepadDailySumRepo.appendDailyNoteSum(today, size);
                // 再把它记录在Map中，方便之后的绘图
                dailyNoteSumMap.put(today, size);
            }

            // 更新绘图
            NotepadDailySumRepo.generateDailyNoteSumChart(dailyNoteSumMap);
        }

        // A markdown image pointing at the chart file relative to README.md. The link is the same
        // whichever branch ran.
        return String.format("![笔记数日变化曲线图](%s)", Const.DAILY_NOTE_SUM_CHART_FILE_NAME);
    }
}
