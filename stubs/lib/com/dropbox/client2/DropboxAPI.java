// Stands in for the Dropbox SDK v1 (no registry serves it): keeps each linked account's files in a folder on this machine
// (system property dropbox.root, by default <java.io.tmpdir>/dropbox, one subfolder per account).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    /**
     * Only isDir, path, modified and, for listed folders, contents are ever filled here, and
     * isDeleted stays false; the real SDK's Entry also carries size, revision, hash and other
     * fields sent by the server.
     */
    public static class Entry {
        public boolean isDeleted;
        public boolean isDir;
        public String path;
        public String modified;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    public static class Account {
        public String displayName;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * The display name here is just the linked token's key, the account folder's name; the real
     * call fetches the user's account details from the server.
     */
    public Account accountInfo() throws DropboxException {
        Account account = new Account();
        account.displayName = linkedTokens().key;
        return account;
    }

    /**
     * fileLimit, hash and rev are ignored here, and the current local file or folder is always
     * read; in the real SDK, fileLimit caps a listing, a hash that still matches the folder gets a
     * 304 answer, and rev selects an older revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = existing(path);
        Entry entry = entryFor(file);
        if (list && file.isDirectory()) {
            File[] children = file.listFiles();
            Arrays.sort(children);
            entry.contents = new ArrayList<>();
            for (File child : children) {
                entry.contents.add(entryFor(child));
            }
        }
        return entry;
    }

    public InputStream getFileStream(String path, String rev) throws DropboxException {
        File file = existing(path);
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new DropboxException("can't read " + path, e);
        }
    }

    /**
     * The listener is never called and nothing is uploaded: the bytes only go into the local
     * account folder, where the real call sends them to the server and reports progress to the
     * listener.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        File file = local(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long left = length;
            int read;
            while (left > 0 && (read = is.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
        } catch (IOException e) {
            throw new DropboxException("can't write " + path, e);
        }
        return entryFor(file);
    }

    public Entry createFolder(String path) throws DropboxException {
        File folder = vacant(path);
        if (!folder.mkdirs()) {
            throw new DropboxException("can't create folder " + path);
        }
        return entryFor(folder);
    }

    public void delete(String path) throws DropboxException {
        deleteRecursively(existing(path));
    }

    public Entry copy(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath);
        File to = vacant(toPath);
        try {
            copyRecursively(from, to);
        } catch (IOException e) {
            throw new DropboxException("can't copy " + fromPath + " to " + toPath, e);
        }
        return entryFor(to);
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        File from = existing(fromPath);
        File to = vacant(toPath);
        if (!from.renameTo(to)) {
            throw new DropboxException("can't move " + fromPath + " to " + toPath);
        }
        return entryFor(to);
    }

    private AccessTokenPair linkedTokens() throws DropboxException {
        AccessTokenPair tokens = session.getAccessTokenPair();
        if (tokens == null) {
            throw new DropboxException("session is not linked");
        }
        return tokens;
    }

    private File accountFolder() throws DropboxException {
        String root = System.getProperty("dropbox.root", new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath());
        File folder = new File(root, linkedTokens().key);
        folder.mkdirs();
        return folder;
    }

    private File local(String path) throws DropboxException {
        return new File(accountFolder(), path);
    }

    private File existing(String path) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "nothing at " + path);
        }
        return file;
    }

    private File vacant(String path) throws DropboxException {
        File file = local(path);
        if (file.exists()) {
            throw new DropboxServerException(403, "something already exists at " + path);
        }
        return file;
    }

    private Entry entryFor(File file) throws DropboxException {
        String relative = accountFolder().toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        Entry entry = new Entry();
        entry.isDir = file.isDirectory();
        entry.path = "/" + relative;
        entry.modified = RESTUtility.formatDate(new Date(file.lastModified()));
        return entry;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static void copyRecursively(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copyRecursively(child, new File(to, child.getName()));
            }
            return;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
