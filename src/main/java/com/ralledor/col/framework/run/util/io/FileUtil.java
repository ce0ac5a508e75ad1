/*
 * Static file helpers: paths built under the system var directory, date-based subdirectories,
 * recursive removal of files older than an age limit, emptiness checks, search by exact file name,
 * and a prefix chosen from an operation directory in the path. Overdue deletion walks a tree
 * bottom-up under one global lock and judges every entry against a single start time.
 * getCanonicalPath and searchFilebyName return "", and isEmptyDir returns true, on I/O errors
 * rather than throwing.
 */
package com.ralledor.col.framework.run.util.io;

import com.huawei.baize.base.io.FileListUtils;
import com.ralledor.col.framework.run.util.validate.ValidateUtil;
import com.utraffic.cbb.common.util.SysEnvironment;
import com.utraffic.cbb.common.util.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File Utils
 */
public final class FileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);

    /**
     * In days, used by the single-argument deleteOverdueFile.
     */
    private static final int DEFAULT_OVERDUE_TIME = 3;

    /**
     * One lock for all callers, so concurrent overdue deletions run one at a time even on
     * unrelated trees.
     */
    private static final Lock LOCK = new ReentrantLock();

    /**
     * Month and day below this value get a leading zero.
     */
    private static final int TIME_TEN = 10;

    private FileUtil() {
    }

    public static File getUserDirFile(String path) {
        Validate.notEmpty(path);
        // The path is joined to the var path by string concatenation, so an absolute path is not
        // used as-is.
        return new File(SysEnvironment.getVarPath() + File.separator + path);
    }

    /**
     * 按默认过期天数删除过期文件
     * @param file
     */
    public static void deleteOverdueFile(File file) {
        try {
            // Errors are logged and swallowed, so callers get no signal of a partial delete.
            deleteOverdueFile(file, DEFAULT_OVERDUE_TIME, TimeUnit.DAYS);
        }
        catch (IOException ex) {
            LOGGER.error("Delete overdue file failed, fileDir = {}", file, ex);
        }
    }

    public static void deleteOverdueFile(File file, long overdue, TimeUnit overdueUnit)
        throws IOException {
        Validate.notNull(file);
        Validate.notNull(overdueUnit);

        if (!file.exists()) {
            LOGGER.info("File not exist: {}", getCanonicalPath(file));
            return;
        }

        // Taken once before recursing, so every entry in the tree is judged against the same
        // instant.
        long curTime = System.currentTimeMillis();
        // For example, 3 DAYS gives 259200000 ms.
        long overdueMills = overdueUnit.toMillis(overdue);

        LOCK.lock();
        try {
            // Checked again under the lock because another thread may have removed it while this
            // one waited.
            if (file.exists()) {
                deleteOverdueFile(file, overdueMills, curTime);
            }
        }
        finally {
            LOCK.unlock();
        }
    }

    private static void deleteOverdueFile(File file, long overdueMills, long curTimeMills)
        throws IOException {
        if (file.isDirectory()) {
            // Read before the children are deleted, because removing entries updates the
            // directory's modification time and would make it look fresh.
            boolean dirOverdue = isOverdue(file, overdueMills, curTimeMills);
            File[] subFiles = file.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    deleteOverdueFile(subFile, overdueMills, curTimeMills);
                }
            }

            // A directory is removed only if it was itself overdue and nothing is left in it, so
            // any surviving child keeps it.
            if (dirOverdue && ArrayUtils.isEmpty(file.list())) {
                FileUtils.forceDelete(file);
            }
        }
        else {
            if (isOverdue(file, overdueMills, curTimeMills)) {
                FileUtils.forceDelete(file);
            }
        }
    }

    public static String getCanonicalPath(File file) {
        String path = "";
        try {
            path = file.getCanonicalPath();
        }
        catch (IOException e) {
            LOGGER.error("Failed to get canonical path");
        }
        return path;
    }

    /**
     * 判断目录是否为空,如果不存在或者有异常也返回true,不是目录返回false
     * 
     * @return boolean
     */
    public static boolean isEmptyDir(String path) {
        // A missing path counts as empty, a regular file as not empty, and a listing error as
        // empty.
        Path dir = Paths.get(path).normalize();
        if (!Files.exists(dir)) {
            return true;
        }
        try {
            if (!Files.isDirectory(dir)) {
                return false;
            }
            List<Path> listFiles = FileListUtils.list(dir);
            if (!listFiles.isEmpty()) {
                return false;
            }
        }
        catch (IOException e) {
            // 有异常,返回true
            return true;
        }
        return true;
    }

    private static boolean isOverdue(File file, long overdueMills, long curTimeMills) {
        // lastModified returns 0 when the file is gone or cannot be read, which makes it count as
        // overdue.
        long modifyTime = file.lastModified();
        // Strictly greater, so a file exactly overdueMills old is kept.
        return curTimeMills - modifyTime > overdueMills;
    }

    public static String createDateFilePath(String subDir) {
        Validate.notEmpty(subDir);

        Calendar calender = Calendar.getInstance();
        int year = calender.get(Calendar.YEAR);
        // Calendar months start at 0, hence the +1; month 3 becomes "03", and day 12 stays "12".
        int month = calender.get(Calendar.MONTH) + 1;
        String monthStr = month < TIME_TEN ? String.valueOf("0" + month) : String.valueOf(month);

        int day = calender.get(Calendar.DAY_OF_MONTH);
        String dayStr = day < TIME_TEN ? String.valueOf("0" + day) : String.valueOf(day);

        // Gives <var path>/<subDir>/<year>/<MM>/<dd>; nothing is created on disk.
        return FileUtil.getUserDirFile(subDir) + File.separator + year + File.separator + monthStr
            + File.separator + dayStr;
    }

    /**
     * 递归查询文件名完全相同的文件
     * 
     * @param dir
     * @param fileName
     * @return 文件路径，找不到时返回空串
     */
    public static String searchFilebyName(String dir, String fileName) {
        File parentDir = new File(dir);
        // A missing path, a non-directory or an empty directory returns "" without searching.
        if (!parentDir.exists() || !parentDir.isDirectory() || ValidateUtil.isEmpty(parentDir.listFiles())) {
            return "";
        }
        String path = "";
        try {
            List<Path> foundFiles = FileListUtils.listFilesRecursive(Paths.get(dir), fileName);
            for (Path pa : foundFiles) {
                // Only an exact, case-sensitive name match is accepted, and the first one in
                // listing order wins.
                if (pa.toFile().getName().equals(fileName)) {
                    path = pa.toFile().getCanonicalPath();
                    break;
                }
            }
        }
        catch (IOException e) {
            LOGGER.error("searchFilebyName getCanonicalPath exception {}", e);
            // "" stands for both not found and failed, so callers cannot tell the two apart.
            return "";
        }
        return path;
    }

    /**
     * 创建文件名
     * @return UUID文件名
     */
    public static String createFileNameByUUid() {
        return UUIDUtils.createUuid();
    }

    /**
     * 根据路径获取文件名前缀
     * @param filePath 路径
     * @return 文件名前缀
     */
    public static String getFileName(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return "";
        }
        // Checks run in the order update, del, new, curr, and a path that already holds its prefix
        // falls through: "/a/update/b.csv" gives "UPDATE_", while "/a/update/UPDATE_b.csv" gives
        // "" unless it also has "/del/", "/new/" or "/curr/".
        if ((filePath.indexOf("/update/") != -1)
            && (filePath.indexOf("UPDATE_") == -1)) {
            return "UPDATE_";
        }
        else if ((filePath.indexOf("/del/") != -1)
            && (filePath.indexOf("DELETE_") == -1)) {
            return "DELETE_";
        }
        else if ((filePath.indexOf("/new/") != -1)
            && (filePath.indexOf("INSERT_") == -1)) {
            return "INSERT_";
        }
        else if (filePath.indexOf("/curr/") != -1) {
            return "INSERT_";
        }
        else {
            return "";
        }
    }
}
