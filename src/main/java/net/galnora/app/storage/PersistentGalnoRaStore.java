/*
 * Mirrors the app's state between internal storage and a folder the user picks through the Storage
 * Access Framework. configure takes a persistent read/write grant on the picked tree, resolves a
 * GalnoRa root inside it and saves both URIs in a private preference file. Every later operation
 * reads those URIs back and does nothing, or throws, until they are set. backupAll writes two
 * preference files as profile.json and copies the chain state, node identity and wallet files into
 * fixed subfolders. The restore methods copy them back, and scheduleBackup debounces backups on
 * one background thread.
 */
package net.galnora.app.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PersistentGalnoRaStore {
    /**
     * Preference file that holds the tree URI, the resolved root URI and the remembered wallet log
     * document; the KEY_ constants below name its entries.
     */
    private static final String PREF = "galnora_persistent_folder";
    private static final String KEY_TREE_URI = "tree_uri";
    private static final String KEY_ROOT_URI = "profile_root_uri";
    private static final String KEY_WALLET_LOG_URI = "wallet_sync_log_uri";

    /**
     * A single thread, so queued backups run one after another and never overlap each other.
     */
    private static final ExecutorService BACKUP_EXEC = Executors.newSingleThreadExecutor();
    /**
     * Time in milliseconds of the latest scheduleBackup call. It is volatile because the caller's
     * thread writes it and the executor thread reads it.
     */
    private static volatile long lastQueued = 0;

    private final Context context;
    private final ContentResolver resolver;

    public PersistentGalnoRaStore(Context context) {
        // Only the application context is kept, so a store held in a static task does not keep an
        // Activity alive.
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String treeUriString() {
        return prefs().getString(KEY_TREE_URI, "");
    }

    public String rootUriString() {
        return prefs().getString(KEY_ROOT_URI, "");
    }

    /**
     * Only checks that both URIs are stored, not that the grant still exists; callers pair it with
     * permissionValid.
     */
    public boolean configured() {
        return !treeUriString().isEmpty() && !rootUriString().isEmpty();
    }

    public Uri treeUri() {
        String s = treeUriString();
        return s.isEmpty() ? null : Uri.parse(s);
    }

    public Uri rootUri() {
        String s = rootUriString();
        return s.isEmpty() ? null : Uri.parse(s);
    }

    public boolean permissionValid() {
        Uri tree = treeUri();
        if (tree == null) return false;
        // The stored tree must equal a persisted grant exactly and that grant must carry both read
        // and write; a read-only grant counts as invalid.
        for (UriPermission p : resolver.getPersistedUriPermissions()) {
            if (tree.equals(p.getUri()) && p.isReadPermission() && p.isWritePermission()) return true;
        }
        return false;
    }

    /**
     * Prefers the root document id over the tree id. For example, "primary:Documents/GalnoRa" is
     * shown as "Documents/GalnoRa". Any parse failure falls back to the raw root URI.
     */
    public String displayPath() {
        Uri tree = treeUri();
        Uri root = rootUri();
        if (tree == null || root == null) return "";
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            String docId = DocumentsContract.getDocumentId(root);
            if (docId != null && !docId.isEmpty()) id = docId;
            // getTreeDocumentId throws for a URI that is not a tree, which lands in the catch
            // below. replace strips "primary:" wherever it occurs, not only at the start.
            if (id == null) return root.toString();
            return id.replace("primary:", "");
        } catch (Exception e) {
            return root.toString();
        }
    }

    public void configure(Uri tree, int flags) throws Exception {
        if (tree == null) throw new IllegalArgumentException("No folder selected");
        // Only the read and write bits are kept, because takePersistableUriPermission accepts no
        // other flags.
        int persistFlags = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        boolean canReadWrite = ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) && ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        if (!canReadWrite) throw new SecurityException("Folder provider did not grant read/write access");
        // The grant is persisted before anything is validated, so if a later step throws, the
        // grant stays but the preferences keep their old values.
        resolver.takePersistableUriPermission(tree, persistFlags);
        String id = DocumentsContract.getTreeDocumentId(tree);
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("Invalid SAF tree URI");
        // Turns the tree URI into a document URI for the picked folder, which nameOf and
        // createDocument need.
        Uri docRoot = DocumentsContract.buildDocumentUriUsingTree(tree, id);
        if (docRoot == null) throw new IllegalArgumentException("Cannot resolve selected folder");
        Uri finalRoot;
        // If the picked folder is itself named GalnoRa it becomes the root; otherwise an
        // GalnoRa subfolder is reused or created inside it.
        if ("GalnoRa".equalsIgnoreCase(nameOf(docRoot))) {
            finalRoot = docRoot;
        } else {
            finalRoot = ensureDir(docRoot, "GalnoRa");
        }
        // commit writes synchronously, which matters because ensureLayout reads rootUri back from
        // these preferences on the next line.
        prefs().edit()
                .putString(KEY_TREE_URI, tree.toString())
                .putString(KEY_ROOT_URI, finalRoot.toString())
                .commit();
        ensureLayout();
    }

    public static void scheduleBackup(Context context) {
        // Debounce: calls at 1000 ms and 1500 ms set lastQueued to 1500. The first task wakes
        // after 1200 ms, sees 1500 differs from its 1000 and returns, so only the last call backs
        // up. Tasks run one by one, so each waits its own 1200 ms in turn.
        final long marker = System.currentTimeMillis();
        lastQueued = marker;
        BACKUP_EXEC.submit(() -> {
            try { Thread.sleep(1200); } catch (Exception ignored) {}
            if (lastQueued != marker) return;
            try {
                PersistentGalnoRaStore store = new PersistentGalnoRaStore(context);
                // Every exception is swallowed, so a failed background backup leaves no trace.
                if (store.configured() && store.permissionValid()) store.backupAll();
            } catch (Exception ignored) {}
        });
    }

    public boolean hasBackup() throws Exception {
        Uri root = rootUri();
        if (root == null) return false;
        // Creates the settings folder if it is absent, so even this check can write to the folder.
        Uri settings = ensureDir(root, "settings");
        return findChild(settings, "profile.json") != null;
    }

    public synchronized void appendWalletSyncLog(String line) throws Exception {
        // Returns silently when the folder is not usable, so nothing is logged locally either.
        if (!configured() || !permissionValid()) return;
        File dir = new File(context.getFilesDir(), "logs");
        dir.mkdirs();
        File local = new File(dir, "wallet_sync.log");
        // Each entry is a timestamp, two spaces and the line, then a newline; a null line becomes
        // an empty entry.
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + "  " + (line == null ? "" : line) + "\n";
        try (FileOutputStream fos = new FileOutputStream(local, true)) {
            fos.write(stamped.getBytes(StandardCharsets.UTF_8));
        }
        // Past 786432 bytes the cache keeps only its last 393216 bytes. For example, an
        // 800000-byte file is rewritten from offset 406784, which can cut an entry in the middle.
        if (local.length() > 768 * 1024L) {
            byte[] all = Files.readAllBytes(local.toPath());
            int keep = Math.min(all.length, 384 * 1024);
            try (FileOutputStream out = new FileOutputStream(local, false)) {
                out.write(all, all.length - keep, keep);
            }
        }

        // Reuse the remembered log document if it still exists, otherwise look for
        // wallet_sync.log in GalnoRa/logs, otherwise create a uniquely named one.
        Uri logs = ensureDir(rootUri(), "logs");
        Uri out = null;
        String oldUriText = prefs().getString(KEY_WALLET_LOG_URI, "");
        // The remembered document counts as alive only if a query for it returns a row; any error
        // drops it and falls through to the search.
        if (!oldUriText.isEmpty()) {
            try {
                Uri oldUri = Uri.parse(oldUriText);
                try (Cursor cur = resolver.query(oldUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                    if (cur != null && cur.moveToFirst()) out = oldUri;
                }
            } catch (Exception ignored) {}
        }
        if (out == null) {
            try { out = findChild(logs, "wallet_sync.log"); } catch (Exception ignored) {}
        }
        if (out == null) {
            // Millisecond time plus the first 8 characters of a random UUID make the name unlikely
            // to clash with earlier logs.
            String uniqueName = "wallet_sync_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".log";
            out = DocumentsContract.createDocument(resolver, logs, "text/plain", uniqueName);
            if (out == null) throw new IOException("Cannot create persistent wallet sync log");
        }
        // Saved before the write so the next call reuses this document without searching again.
        prefs().edit().putString(KEY_WALLET_LOG_URI, out.toString()).apply();

        byte[] all = Files.readAllBytes(local.toPath());
        // Replaces the persistent log with the whole cached log; the cache is trimmed to 768 KB above.
        try (OutputStream os = resolver.openOutputStream(out, "wt")) {
            // A null stream is thrown here so that it takes the same fallback path as a failed
            // write.
            if (os == null) throw new IOException("Cannot write persistent wallet sync log");
            os.write(all);
        } catch (Exception firstWriteError) {
            // On write failure, write into a newly created log document and remember it instead.
            prefs().edit().remove(KEY_WALLET_LOG_URI).apply();
            String uniqueName = "wallet_sync_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".log";
            out = DocumentsContract.createDocument(resolver, logs, "text/plain", uniqueName);
            // If the new document cannot be made or opened, the first error is rethrown and the
            // log key stays removed. A failure of the second write itself propagates as is.
            if (out == null) throw firstWriteError;
            try (OutputStream os = resolver.openOutputStream(out, "wt")) {
                if (os == null) throw firstWriteError;
                os.write(all);
            }
            prefs().edit().putString(KEY_WALLET_LOG_URI, out.toString()).apply();
        }
    }

    public synchronized void backupAll() throws Exception {
        // Returns quietly when unconfigured, unlike restoreAll, which throws.
        Uri root = rootUri();
        if (root == null) return;
        ensureLayout();
        JSONObject profile = new JSONObject();
        profile.put("format", "galnora-android-profile-v2");
        // Stored in seconds: 5500 ms becomes 5.
        profile.put("created_ts", System.currentTimeMillis() / 1000L);
        profile.put("galnora_app", prefsToJson("galnora_app"));
        profile.put("galnora_p2p_sync", prefsToJson("galnora_p2p_sync"));
        Uri settings = ensureDir(root, "settings");
        // toString(2) indents by two spaces. An existing profile.json is found and truncated
        // rather than duplicated.
        writeText(settings, "profile.json", profile.toString(2));
        // Missing internal files are skipped. Files backed up on earlier runs are never deleted
        // from the folder.
        copyInternalToFolder(new File(context.getFilesDir(), "eco/chain_state.json"), ensureDir(root, "blockchain"), "chain_state.json");
        copyInternalToFolder(new File(context.getFilesDir(), "p2p/node_identity.json"), ensureDir(root, "p2p"), "node_identity.json");
        File internalWallets = new File(context.getFilesDir(), "wallets");
        Uri walletDir = ensureDir(root, "wallets");
        // listFiles returns null when the wallets directory does not exist, hence the null check.
        File[] files = internalWallets.listFiles((dir, name) -> name.endsWith(".wallet.json"));
        if (files != null) for (File f : files) copyInternalToFolder(f, walletDir, f.getName());
    }

    /**
     * Overwrites internal files and preferences with whatever the folder holds; a section absent
     * from the backup leaves its local counterpart as it is.
     */
    public synchronized void restoreAll() throws Exception {
        Uri root = rootUri();
        if (root == null) throw new IllegalStateException("Persistent folder not configured");
        Uri settings = ensureDir(root, "settings");
        Uri profile = findChild(settings, "profile.json");
        if (profile != null) {
            // Reads the whole profile into memory; malformed JSON throws before any preferences
            // change.
            JSONObject obj = new JSONObject(readText(profile));
            jsonToPrefs("galnora_app", obj.optJSONObject("galnora_app"));
            jsonToPrefs("galnora_p2p_sync", obj.optJSONObject("galnora_p2p_sync"));
        }
        Uri chainFolder = ensureDir(root, "blockchain");
        Uri chain = findChild(chainFolder, "chain_state.json");
        if (chain != null) copyUriToInternal(chain, new File(context.getFilesDir(), "eco/chain_state.json"));
        Uri p2pFolder = ensureDir(root, "p2p");
        Uri id = findChild(p2pFolder, "node_identity.json");
        if (id != null) copyUriToInternal(id, new File(context.getFilesDir(), "p2p/node_identity.json"));
        Uri walletDir = ensureDir(root, "wallets");
        for (Uri file : listChildren(walletDir)) {
            String name = nameOf(file);
            if (name.endsWith(".wallet.json")) {
                copyUriToInternal(file, new File(context.getFilesDir(), "wallets/" + name));
            }
        }
    }

    /**
     * Fills only gaps: an internal file that already exists is never overwritten, unlike
     * restoreAll.
     */
    public synchronized void restoreMissingCriticalFiles() throws Exception {
        if (!configured() || !permissionValid()) return;
        Uri root = rootUri();
        File chain = new File(context.getFilesDir(), "eco/chain_state.json");
        if (!chain.isFile()) {
            Uri src = findChild(ensureDir(root, "blockchain"), "chain_state.json");
            if (src != null) copyUriToInternal(src, chain);
        }
        File id = new File(context.getFilesDir(), "p2p/node_identity.json");
        if (!id.isFile()) {
            Uri src = findChild(ensureDir(root, "p2p"), "node_identity.json");
            if (src != null) copyUriToInternal(src, id);
        }
        File w = new File(context.getFilesDir(), "wallets");
        w.mkdirs();
        for (Uri src : listChildren(ensureDir(root, "wallets"))) {
            String n = nameOf(src);
            if (!n.endsWith(".wallet.json")) continue;
            File dst = new File(w, n);
            if (!dst.isFile()) copyUriToInternal(src, dst);
        }
    }

    public void restoreWalletIfMissing(String address) throws Exception {
        if (!configured() || !permissionValid()) return;
        // safe maps every character outside letters, digits, underscore, dot and hyphen to "_":
        // "ab:cd/1" becomes "ab_cd_1".
        String name = safe(address) + ".wallet.json";
        File local = new File(context.getFilesDir(), "wallets/" + name);
        if (local.isFile()) return;
        Uri src = findChild(ensureDir(rootUri(), "wallets"), name);
        if (src != null) copyUriToInternal(src, local);
    }

    /**
     * Creates the five subfolders used by backup, restore and the log, reusing any that already
     * exist.
     */
    private void ensureLayout() throws Exception {
        Uri root = rootUri();
        if (root == null) return;
        ensureDir(root, "settings");
        ensureDir(root, "wallets");
        ensureDir(root, "blockchain");
        ensureDir(root, "p2p");
        ensureDir(root, "logs");
    }

    private JSONObject prefsToJson(String name) throws Exception {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        JSONObject out = new JSONObject();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            Object v = e.getValue();
            // Sets go in as JSON arrays; all other values are put as they are.
            if (v instanceof Set) out.put(e.getKey(), new JSONArray((Set<?>) v));
            else out.put(e.getKey(), v);
        }
        return out;
    }

    private void jsonToPrefs(String name, JSONObject obj) throws Exception {
        // The null check comes before clear, so a missing section never wipes the existing
        // preferences.
        if (obj == null) return;
        // clear is applied before the puts, so keys absent from the JSON are dropped rather than
        // left over.
        SharedPreferences.Editor e = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
        Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = obj.get(k);
            // JSON keeps no int/long or float type: the app's preferences hold whole numbers only as
            // longs, and SharedPreferences keeps fractional numbers only as floats.
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) e.putLong(k, (Integer) v);
            else if (v instanceof Long) e.putLong(k, (Long) v);
            else if (v instanceof Double) e.putFloat(k, ((Double) v).floatValue());
            else if (v instanceof JSONArray) {
                LinkedHashSet<String> set = new LinkedHashSet<>();
                JSONArray arr = (JSONArray) v;
                // Duplicates in the array collapse into one entry of the string set.
                for (int i = 0; i < arr.length(); i++) set.add(arr.optString(i));
                e.putStringSet(k, set);
            } else e.putString(k, String.valueOf(v));
        }
        // Synchronous write, so callers see restored values as soon as this returns.
        e.commit();
    }

    private Uri ensureDir(Uri parent, String name) throws Exception {
        // Lookup by display name comes first, so repeated calls reuse a folder instead of creating
        // siblings.
        Uri existing = findChild(parent, name);
        if (existing != null) return existing;
        Uri created = DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, name);
        if (created == null) throw new IOException("Cannot create " + name);
        return created;
    }

    private Uri findChild(Uri parent, String name) throws Exception {
        // parent must be a tree-based document URI; the children query is built from its own
        // document id.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        String[] proj = new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cur = resolver.query(children, proj, null, null, null)) {
            if (cur == null) return null;
            while (cur.moveToNext()) {
                String id = cur.getString(0);
                String dn = cur.getString(1);
                // Exact, case-sensitive match on the display name, unlike configure's
                // equalsIgnoreCase; the first match wins when names repeat.
                if (name.equals(dn)) return DocumentsContract.buildDocumentUriUsingTree(parent, id);
            }
        }
        return null;
    }

    private List<Uri> listChildren(Uri parent) throws Exception {
        ArrayList<Uri> out = new ArrayList<>();
        // Returns every child, files and folders alike; an empty list comes back when the provider
        // returns no cursor.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(parent, DocumentsContract.getDocumentId(parent));
        try (Cursor cur = resolver.query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            if (cur == null) return out;
            while (cur.moveToNext()) out.add(DocumentsContract.buildDocumentUriUsingTree(parent, cur.getString(0)));
        }
        return out;
    }

    private String nameOf(Uri doc) throws Exception {
        try (Cursor cur = resolver.query(doc, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // Returns "" when the document yields no row, so callers' endsWith and equals checks
            // simply fail.
            return cur != null && cur.moveToFirst() ? cur.getString(0) : "";
        }
    }

    private void writeText(Uri parent, String name, String text) throws Exception {
        Uri doc = findChild(parent, name);
        // New documents get the application/json type; "wt" then truncates any existing content
        // before writing.
        if (doc == null) doc = DocumentsContract.createDocument(resolver, parent, "application/json", name);
        if (doc == null) throw new IOException("Cannot create " + name);
        try (OutputStream os = resolver.openOutputStream(doc, "wt")) {
            if (os == null) throw new IOException("Cannot write " + name);
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String readText(Uri doc) throws Exception {
        try (InputStream is = resolver.openInputStream(doc); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            if (is == null) throw new IOException("Cannot read backup");
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        }
    }

    private void copyInternalToFolder(File src, Uri parent, String name) throws Exception {
        // Every failure path here returns silently, unlike writeText, which throws.
        if (!src.isFile()) return;
        Uri dst = findChild(parent, name);
        if (dst == null) dst = DocumentsContract.createDocument(resolver, parent, "application/json", name);
        if (dst == null) return;
        try (FileInputStream is = new FileInputStream(src); OutputStream os = resolver.openOutputStream(dst, "wt")) {
            if (os == null) return;
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
        }
    }

    private void copyUriToInternal(Uri src, File dst) throws Exception {
        // The parent exists for every path built in this class, since each is a subpath of the
        // files directory.
        dst.getParentFile().mkdirs();
        // FileOutputStream truncates the destination, so a restore replaces the whole local file.
        try (InputStream is = resolver.openInputStream(src); OutputStream os = new FileOutputStream(dst)) {
            if (is == null) throw new IOException("Cannot restore " + dst.getName());
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) os.write(b, 0, n);
        }
    }

    private static String safe(String s) {
        // Keeps letters, digits, underscore, dot and hyphen and replaces any other character with
        // "_", one for one.
        return s.replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
