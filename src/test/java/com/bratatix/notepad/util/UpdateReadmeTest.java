/*
 * Builds a real git notes repository with commits dated in Shanghai time, plus a bare origin and a
 * second clone that pushes one more change. It then runs UpdateReadme once in a separate JVM in
 * that directory before any test. Tests compare the saved README text and the DailyNoteSum files
 * with that history. Some tests run the tool again or add files, but the shared readme string
 * keeps the first run's output.
 */
package com.bratatix.notepad.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.transport.URIish;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs UpdateReadme in its own JVM inside a notes repository, as a user starts it.
 */
class UpdateReadmeTest {
    /**
     * The text block halves the backslashes, so the file holds \\., which properties escaping
     * reduces to the regex \. for a literal dot. noteFileName takes every .md except README.md.
     * recentUpdateFileName limits recent updates to 读书 and 生活. daily=2 and recent=3 set the counts
     * the tests below expect.
     */
    private static final String PROPERTIES = """
            introduction=测试笔记本。
            daily=2
            recent=3
            noteFileName=^(?!README\\\\.md$).*\\\\.md$
            recentUpdateFileName=(读书|生活)\\\\.md
            """;

    @TempDir
    static Path tmp;
    static File notes;
    static String readme;

    @BeforeAll
    static void runOnNotesRepository() throws Exception {
        // A bare repository on disk serves as origin, so push and pull work without a network.
        File origin = tmp.resolve("origin.git").toFile();
        Git.init().setBare(true).setInitialBranch("master").setDirectory(origin).call().close();
        notes = tmp.resolve("notes").toFile();
        try (Git git = Git.init().setInitialBranch("master").setDirectory(notes).call()) {
            git.remoteAdd().setName("origin").setUri(new URIish(origin.toURI().toString())).call();
            write(notes, "UpdateReadme.properties", PROPERTIES);
            write(notes, "读书.md", "# 读书\n- 甲\n- 乙\n");
            write(notes, "美文摘录/无名.md", "无名之文\n");
            // Fixed commit times make the history days 01/10, 01/12, 01/15 and 01/16, which the
            // exact DailyNoteSum and table dates depend on.
            commit(git, "2024-01-10T10:00");
            write(notes, "生活.md", "- 早起\n");
            commit(git, "2024-01-12T10:00");
            write(notes, "读书.md", "# 读书\n- 甲\n- 乙\n- 丙 - 丁\n");
            write(notes, "旅行.md", "- 山\n");
            // This article has an author line and an excerpt time; 无名 has neither.
            write(notes, "美文摘录/春.md", "# 春\n> 作者：朱自清\n> 摘录于2024年1月18日 10:07\n\n盼望着。\n");
            commit(git, "2024-01-15T10:00");
            git.push().setRemote("origin").call();
        }
        // A note pushed from another clone before the run.
        try (Git other = Git.cloneRepository().setURI(origin.toURI().toString())
                .setDirectory(tmp.resolve("other").toFile()).call()) {
            write(other.getRepository().getWorkTree(), "生活.md", "- 早起\n- 早睡\n");
            commit(other, "2024-01-16T10:00");
            other.push().call();
        }
        // Success is detected by the end marker in the child's output.
        assertTrue(run(notes).contains("UpdateReadme End!!!"));
        readme = read(notes, "README.md");
    }

    @Test
    void headerHasUpdateTimeAndCounts() {
        assertTrue(readme.startsWith("<p align=\"right\">更新于: <b>" + today()), readme);
        // 6 notes are 3 in 读书, 2 in 生活 and 1 in 旅行; the two articles are counted apart, and
        // README.md is excluded by noteFileName.
        assertTrue(readme.contains("""
                <p align="right">当前笔记总条数: <b>6</b></p>
                <p align="right">当前笔记本数: <b>3</b></p>
                <p align="right">当前美文总数: <b>2</b></p>
                """), readme);
    }

    @Test
    void dailyNoteSumIsBuiltThenAppendedOncePerDay() throws Exception {
        // Running totals per commit day: 读书 2 = 2; plus 生活 1 = 3; 读书 3 + 旅行 1 + 生活 1 = 5; 生活 grows
        // to 2 = 6.
        String commitDays = "\n2024/01/10: 2\n2024/01/12: 3\n2024/01/15: 5\n2024/01/16: 6";
        assertEquals(commitDays, read(notes, "DailyNoteSum"));
        assertTrue(readme.contains("![笔记数日变化曲线图](DailyNoteSum.png)"), readme);
        byte[] png = Files.readAllBytes(new File(notes, "DailyNoteSum.png").toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG, so a real image file was written.
        assertEquals("PNG", new String(png, 1, 3));

        try (Git git = Git.open(notes)) {
            write(notes, "旅行.md", "- 山\n- 海\n");
            commit(git, "2024-01-17T10:00");
        }
        // The new entry is keyed by today's date, not the 01/17 commit day, and counts 7 notes.
        String appended = commitDays + "\n" + today() + ": 7";
        run(notes);
        assertEquals(appended, read(notes, "DailyNoteSum"));
        // An extra note plus a second run on the same day leaves the file unchanged: one entry per
        // day.
        write(notes, "旅行.md", "- 山\n- 海\n- 湖\n");
        run(notes);
        assertEquals(appended, read(notes, "DailyNoteSum"));
    }

    @Test
    void introductionThenDailyNotesFromTheNoteFiles() throws IOException {
        assertTrue(readme.contains("# 手帐札记本\n测试笔记本。\n\n## 每日一言\n"), readme);
        String daily = section("## 每日一言", "## 最近更新");
        // Captures the note name, its link and the quoted note text.
        Matcher matcher = Pattern.compile("> 来源: \\[(.+)]\\((.+)\\)<br>\\*\\*(.+)\\*\\*\n\n").matcher(daily);
        int count = 0;
        while (matcher.find()) {
            count++;
            assertEquals(matcher.group(1) + ".md", matcher.group(2));
            // Each quoted text must be an existing "- " line of the linked file.
            assertTrue(read(notes, matcher.group(2)).contains("- " + matcher.group(3) + "\n"), daily);
        }
        assertEquals(2, count, daily);
    }

    @Test
    void recentUpdatesAreTheNewestLinesOfTheAcceptedFiles() {
        // 生活 (last changed 01/16) comes before 读书 (01/15), with newer lines first; 旅行 is left out
        // by recentUpdateFileName, and three lines appear in all, matching recent=3.
        assertEquals("""
                ## 最近更新
                ### [生活](生活.md)
                - 早睡
                - 早起

                ### [读书](读书.md)
                - 丙 - 丁

                """, section("## 最近更新", "## 笔记目录"));
    }

    @Test
    void noteContentListsEachFileNewestFirst() {
        // Rows are ordered by update day, newest first; the created day is the note's first commit
        // day.
        assertEquals("""
                ## 笔记目录
                | 笔记名 | 笔记数 | 更新于 | 创建于 |
                | :---: | :---: | :---: | :---: |
                | [生活](生活.md) | **2** | **2024/01/16** | **2024/01/12** |
                | [旅行](旅行.md) | **1** | **2024/01/15** | **2024/01/15** |
                | [读书](读书.md) | **3** | **2024/01/15** | **2024/01/10** |

                """, section("## 笔记目录", "## 美文目录"));
    }

    @Test
    void articleContentUsesAuthorAndExcerptDateOrCommitDay() {
        // 春 takes its author and date from its quoted lines; 无名 shows an empty author and its
        // commit day.
        assertTrue(readme.endsWith("""
                ## 美文目录
                | 文章名 | 作者 | 摘录于 |
                | :---: | :---: | :---: |
                | [春](美文摘录/春.md) | **朱自清** | **2024/01/18** |
                | [无名](美文摘录/无名.md) |  | **2024/01/10** |
                """), readme);
    }

    @Test
    void notesPushedToOriginArePulledBeforeTheRun() throws IOException {
        assertEquals("- 早起\n- 早睡\n", read(notes, "生活.md"));
        assertTrue(readme.contains("- 早睡\n"), readme);
    }

    @Test
    void missingPropertiesOrRemoteLeaveNoReadmeSections() throws Exception {
        // A repository without properties or a remote: the run still exits 0, since run asserts
        // that, but prints no end marker and writes no README.
        File local = tmp.resolve("local-notes").toFile();
        Git.init().setInitialBranch("master").setDirectory(local).call().close();
        write(local, "读书.md", "- 甲\n");
        assertFalse(run(local).contains("UpdateReadme End!!!"));
        assertFalse(new File(local, "README.md").exists());

        write(local, "UpdateReadme.properties", PROPERTIES);
        try (Git git = Git.open(local)) {
            commit(git, "2024-01-10T10:00");
        }
        // With properties committed but still no remote, the run finishes and README.md is written
        // empty.
        assertTrue(run(local).contains("UpdateReadme End!!!"));
        assertEquals("", read(local, "README.md"));
    }

    private String section(String from, String to) {
        // from must occur before to in the readme, or substring throws.
        return readme.substring(readme.indexOf(from), readme.indexOf(to));
    }

    private static String today() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        // Shanghai time, the zone the README's update date is expected in.
        day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return day.format(new Date());
    }

    private static void commit(Git git, String shanghaiTime) throws Exception {
        git.add().addFilepattern(".").call();
        // Adds the offset and zone so the text parses as a ZonedDateTime; 2024-01-10T10:00 becomes
        // 02:00 UTC.
        ZonedDateTime time = ZonedDateTime.parse(shanghaiTime + "+08:00[Asia/Shanghai]");
        // Author and committer get the same time, so either one gives the same day.
        PersonIdent ident = new PersonIdent(new PersonIdent("Tester", "tester@example.com"), time.toInstant(), time.getZone());
        git.commit().setMessage(shanghaiTime).setAuthor(ident).setCommitter(ident).call();
    }

    private static void write(File dir, String name, String text) throws IOException {
        Path path = new File(dir, name).toPath();
        // Creates parent folders such as 美文摘录 as needed.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    private static String read(File dir, String name) throws IOException {
        return Files.readString(new File(dir, name).toPath());
    }

    private static String run(File dir) throws Exception {
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                UpdateReadme.class.getName())
                .directory(dir)
                .redirectErrorStream(true)
                .start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        assertEquals(0, process.exitValue(), output);
        return output;
    }
}
