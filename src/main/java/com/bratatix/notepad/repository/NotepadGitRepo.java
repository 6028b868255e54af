/*
 * Opens the notepad directory as a Git repository, pulls from the configured remote branch, and
 * runs git blame on note and article files. Each kept line becomes a Blame record carrying its
 * last commit time. getGit must succeed first, because pull and the blame methods take the Git
 * instance it returns. A blame failure on one file is logged and leaves an empty list for that
 * file instead of stopping the scan.
 */
package com.bratatix.notepad.repository;

import com.bratatix.common.util.IOUtils;
import com.bratatix.notepad.model.Blame;
import com.bratatix.notepad.util.Const;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RemoteConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 与Notepad Git仓相关的操作类
 */
public class NotepadGitRepo {
    private static final Logger log = Logger.getLogger(NotepadGitRepo.class.getName());

    private static final String GIT_URL = "https://git.example/notes-owner/Notepad.git";
    private static final String REMOTE_NAME = "origin";
    private static final String BRANCH_NAME = "master";

    @Nullable
    public static Git getGit() {
        if (!checkFolderExist()) {
            return null;
        }

        Git git = null;
        try {
            git = Git.open(Const.NOTEPAD_DIRECTORY_FILE);

            if (checkGitInfo(git)) {
                return git;
            }
        } catch (Exception e) {
            log.warning("checkGit() error: " + e.getMessage());
        }
        // This line is reached when opening threw or checkGitInfo returned false. The repository
        // opened above is closed here, so only a checked instance leaves this method open, and the
        // caller owns closing that one.
        IOUtils.close(git);

        return null;
    }

    /**
     * 与远端进行同步
     *
     * @param git .git信息
     */
    public static void pull(@NotNull Git git) throws GitAPIException {
        // Pulls master from origin; the returned result is discarded, and exceptions thrown by the
        // pull reach the caller.
        git.pull().setRemote(REMOTE_NAME).setRemoteBranchName(BRANCH_NAME).call();
    }

    @NotNull
    public static Map<String, List<Blame>> getNoteBlame(Git git, FilenameFilter filter) {
        Map<String, List<Blame>> map = new HashMap<>();
        for (File file : NotepadRepo.generateNoteFiles(filter)) {
            // The path relative to the notepad directory serves as the blame path and as the map
            // key, matching Blame.fileName and the file field of notes.
            String fileName = file.getAbsolutePath().replace(Const.NOTEPAD_DIRECTORY, "");
            List<Blame> dates = new ArrayList<>();
            try {
                BlameResult result = git.blame().setFilePath(fileName).call();
                RawText rawText = result.getResultContents();
                int length = rawText.size();
                for (int i = 0; i < length; i++) {
                    // Only lines attributed to a commit and starting with the note prefix become
                    // records; the prefix is removed as in NotepadContentRepo, and blank
                    // remainders are dropped.
                    RevCommit revCommit = result.getSourceCommit(i);
                    String content = rawText.getString(i);
                    if (revCommit != null && content.startsWith(Const.NOTE_PREFIX)) {
                        content = content.replaceFirst(Const.NOTE_PREFIX, "").trim();
                        if (!content.isEmpty()) {
                            Blame blame = new Blame();
                            blame.fileName = fileName;
                            // getCommitTime returns seconds as an int; multiplying by the long
                            // 1000L keeps the arithmetic in long, because 1,700,000,000 seconds
                            // times 1000 would overflow an int.
                            blame.updateDate = revCommit.getCommitTime() * 1000L;
                            blame.content = content;
                            dates.add(blame);
                        }
                    }
                }
            } catch (Exception e) {
                log.warning("getNoteBlame() file: " + file.getAbsolutePath() + ", e: " + e.getMessage());
            }
            // Every file gets an entry, which is an empty list when blame failed or found nothing.
            map.put(fileName, dates);
        }

        return map;
    }

    @NotNull
    public static Map<String, List<Blame>> getArticlesBlames(Git git) {
        Map<String, List<Blame>> map = new HashMap<>();
        for (File file : NotepadRepo.generateArticleFiles()) {
            String fileName = file.getAbsolutePath().replace(Const.NOTEPAD_DIRECTORY, "");
            List<Blame> dates = new ArrayList<>();
            try {
                BlameResult result = git.blame().setFilePath(fileName).call();
                RawText rawText = result.getResultContents();
                int length = rawText.size();
                for (int i = 0; i < length; i++) {
                    RevCommit revCommit = result.getSourceCommit(i);
                    // Unlike note blame, every committed line that is not blank after trimming is
                    // kept, with no prefix check.
                    if (revCommit != null) {
                        String content = rawText.getString(i).trim();
                        if (!content.isEmpty()) {
                            Blame blame = new Blame();
                            blame.fileName = fileName;
                            blame.updateDate = revCommit.getCommitTime() * 1000L;
                            blame.content = content;
                            dates.add(blame);
                        }
                    }
                }
            } catch (Exception e) {
                log.warning("getArticlesBlames() file: " + file.getAbsolutePath() + ", e: " + e.getMessage());
            }
            map.put(fileName, dates);
        }
        return map;
    }

    private static boolean checkGitInfo(@NotNull Git git) throws GitAPIException {
        // 检测 remote 是否存在
        List<RemoteConfig> remotes = git.remoteList().call();
        if (remotes.isEmpty()) {
            log.warning("checkGitInfo() Remote is empty!");
            return false;
        }

        // 检测分支
        List<Ref> refs = git.branchList().call();
        if (refs.isEmpty()) {
            log.warning("checkGitInfo() Refs is empty!");
            return false;
        }

        // branchList lists local branches by default, so a local master must exist, matched by its
        // full ref name.
        String branch = "refs/heads/" + BRANCH_NAME;
        boolean isBranchExist = false;
        for (Ref ref : refs) {
            if (branch.equals(ref.getName())) {
                isBranchExist = true;
                break;
            }
        }

        if (!isBranchExist) {
            log.warning("checkGitInfo() The branch is not exist!");
        }

        return isBranchExist;
    }

    /**
     * True only when the notepad path exists and is a directory; otherwise both flags are logged.
     */
    private static boolean checkFolderExist() {
        File folder = Const.NOTEPAD_DIRECTORY_FILE;
        boolean exists = folder.exists();
        boolean isDirectory = folder.isDirectory();
        if (!exists || !isDirectory) {
            log.warning("checkFolderExist() exists = " + exists + ", directory = " + isDirectory);
        }
        return exists && isDirectory;
    }
}
