/*
 * Tests PersistentGalnoRaStore, which mirrors chain state, node identity, wallet vaults,
 * preference files and the wallet sync log into a user-picked document folder, and restores them
 * from it. DirectoryDocumentsProvider serves a temporary directory as a document tree, with a
 * shadowed resolver, so each backup can be checked as plain files under disk/Documents/GalnoRa.
 * Some backups run on a shared background executor, so the tests wait for copies to appear before
 * comparing. The cases cover setup and grant checks, automatic and full backups, full and start-up
 * restores, fresh-install wallet recovery, and the mirrored log's trimming and rollover.
 */
package net.galnora.app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnora.app.MainActivity;
import net.galnora.app.chain.EcoChainStore;
import net.galnora.app.crypto.EcoVaultStore;
import net.galnora.app.p2p.NodeIdentityStore;
import net.galnora.app.testing.P2pNodes;
import net.galnora.app.testing.PhoneContext;
import net.galnora.stubs.DirectoryDocumentsProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectoryDocumentsProvider.Resolver.class)
public class PersistentGalnoRaStoreTest {
    /**
     * Static, so authority numbers keep rising across every test in the run.
     */
    private static final AtomicInteger RUN = new AtomicInteger();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File disk, root;
    private DirectoryDocumentsProvider docs;

    @Before
    public void provider() throws Exception {
        disk = tmp.newFolder("disk");
        root = new File(disk, "Documents/GalnoRa");
        // Only Documents is made by hand; GalnoRa and its subfolders must come from configure.
        new File(disk, "Documents").mkdir();
        // An authority of its own per test, so a backup still queued by an earlier test finds no grant.
        docs = DirectoryDocumentsProvider.register("net.galnora.stubs.documents" + RUN.incrementAndGet(), disk);
        // Chain saves of earlier test classes queue backups (1.2 s each) on the one backup thread: let them pass.
        Field queue = PersistentGalnoRaStore.class.getDeclaredField("BACKUP_EXEC");
        queue.setAccessible(true);
        ((ExecutorService) queue.get(null)).submit(() -> { }).get(5, TimeUnit.MINUTES);
    }

    private PersistentGalnoRaStore configured(Context phone) throws Exception {
        PersistentGalnoRaStore store = new PersistentGalnoRaStore(phone);
        Intent picked = docs.pick("Documents");
        // The store receives the picked tree URI and the grant flags that came with the pick.
        store.configure(picked.getData(), picked.getFlags());
        return store;
    }

    private static byte[] read(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void await(File f, byte[] bytes) throws Exception {
        // Polls for up to 30 s until the copy exists and matches byte for byte, because the backup
        // may still be queued.
        P2pNodes.await("a backup of " + f, 30000, () -> f.isFile() && Arrays.equals(bytes, read(f)));
    }

    private static String[] names(File dir) {
        String[] n = dir.list();
        // File.list gives no fixed order, so names are sorted before array comparisons.
        Arrays.sort(n);
        return n;
    }

    @Test
    public void configureKeepsTheGrantAndMakesTheFolders() throws Exception {
        PersistentGalnoRaStore store = configured(new PhoneContext("a"));
        assertTrue(store.permissionValid());
        assertEquals("Documents/GalnoRa", store.displayPath());
        assertArrayEquals(new String[]{"blockchain", "logs", "p2p", "settings", "wallets"}, names(root));
        // Configuring alone makes no backup; only backupAll turns hasBackup true.
        assertFalse(store.hasBackup());
        store.backupAll();
        assertTrue(store.hasBackup());
    }

    @Test
    public void configureReusesTheFolderAndRefusesAReadOnlyGrant() throws Exception {
        configured(new PhoneContext("a"));
        configured(new PhoneContext("b"));
        // A second configure on the same folder reuses GalnoRa instead of creating another one.
        assertArrayEquals(new String[]{"GalnoRa"}, names(new File(disk, "Documents")));
        assertArrayEquals(new String[]{"blockchain", "logs", "p2p", "settings", "wallets"}, names(root));

        PersistentGalnoRaStore inside = new PersistentGalnoRaStore(new PhoneContext("c"));
        Intent picked = docs.pick("Documents/GalnoRa");
        inside.configure(picked.getData(), picked.getFlags());
        assertEquals("a folder named GalnoRa is the root itself", "Documents/GalnoRa", inside.displayPath());
        assertFalse(new File(root, "GalnoRa").exists());

        PersistentGalnoRaStore readOnly = new PersistentGalnoRaStore(new PhoneContext("d"));
        try {
            // Same tree, but the flags grant read only, so configure must throw SecurityException
            // and leave the store unconfigured.
            readOnly.configure(picked.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            fail("a read-only grant was kept");
        } catch (SecurityException expected) {
        }
        assertFalse(readOnly.configured());

        // A grant that lost its write half is no grant: nothing is logged or restored through it.
        RuntimeEnvironment.getApplication().getContentResolver().releasePersistableUriPermission(picked.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertFalse(inside.permissionValid());
        inside.appendWalletSyncLog("x");
        assertEquals(0, new File(root, "logs").list().length);
    }

    @Test
    public void aChainSaveAndANewWalletAreBackedUp() throws Exception {
        PhoneContext phone = new PhoneContext("a");
        configured(phone);
        // Both preference files are expected later inside settings/profile.json, keyed by file
        // name.
        phone.getSharedPreferences("galnora_app", 0).edit().putString("tx_from", "ECOaddr").commit();
        phone.getSharedPreferences("galnora_p2p_sync", 0).edit().putString("synced_tip", "abc").commit();
        // Creating these stores writes their files, and with a folder configured that also queues
        // backups, so the chain copy is awaited.
        new NodeIdentityStore(phone);
        new EcoChainStore(phone);
        await(new File(root, "blockchain/chain_state.json"), read(new File(phone.getFilesDir(), "eco/chain_state.json")));
        String vault = new EcoVaultStore(phone).create("correct horse").getString("file");
        await(new File(root, "wallets/" + vault), read(new File(phone.getFilesDir(), "wallets/" + vault)));
        // The identity copy is compared without waiting, relying on it being in place by the time
        // both awaited copies are.
        assertArrayEquals(read(new File(phone.getFilesDir(), "p2p/node_identity.json")), read(new File(root, "p2p/node_identity.json")));
        JSONObject profile = new JSONObject(new String(read(new File(root, "settings/profile.json")), StandardCharsets.UTF_8));
        assertEquals("ECOaddr", profile.getJSONObject("galnora_app").getString("tx_from"));
        assertEquals("abc", profile.getJSONObject("galnora_p2p_sync").getString("synced_tip"));
    }

    @Test
    public void restoreAllBringsEverythingBackOverLocalFiles() throws Exception {
        PhoneContext phone = new PhoneContext("a");
        PersistentGalnoRaStore store = configured(phone);
        SharedPreferences app = phone.getSharedPreferences("galnora_app", 0);
        // Each preference type must round-trip with its type intact. 5000000000 is above
        // Integer.MAX_VALUE (2147483647), so it survives only as a long.
        app.edit().putString("tx_from", "ECOaddr").putLong("count", 7).putLong("big", 5000000000L).putFloat("rate", 0.5f).putBoolean("on", true)
                .putStringSet("peers", new HashSet<>(Arrays.asList("p1", "p2"))).commit();
        File files = phone.getFilesDir();
        write(new File(files, "eco/chain_state.json"), "{\"chain\":\"long backed-up state\"}");
        write(new File(files, "p2p/node_identity.json"), "{\"node_id\":\"n1\"}");
        write(new File(files, "wallets/w1.wallet.json"), "{\"address\":\"w1\"}");
        // Only vault files are copied; notes.txt in wallets must stay out of the backup.
        write(new File(files, "wallets/notes.txt"), "not a vault");
        store.backupAll();
        assertFalse(new File(root, "wallets/notes.txt").exists());

        // The second save is shorter than the first, so the copy must be replaced whole, leaving
        // no tail of the longer text.
        write(new File(files, "eco/chain_state.json"), "{\"chain\":\"short\"}");
        store.backupAll();
        assertEquals("an existing copy is rewritten in full", "{\"chain\":\"short\"}", new String(read(new File(root, "blockchain/chain_state.json")), StandardCharsets.UTF_8));

        // Local state is then made to diverge: changed and extra preference keys, an emptied chain
        // file, and the identity and wallet deleted.
        app.edit().clear().putString("tx_from", "other").putString("extra", "1").commit();
        write(new File(files, "eco/chain_state.json"), "{}");
        new File(files, "p2p/node_identity.json").delete();
        new File(files, "wallets/w1.wallet.json").delete();
        // restoreAll writes the backup over local files that still exist and replaces each
        // preference file's contents.
        store.restoreAll();
        assertEquals("{\"chain\":\"short\"}", new String(read(new File(files, "eco/chain_state.json")), StandardCharsets.UTF_8));
        assertEquals("{\"node_id\":\"n1\"}", new String(read(new File(files, "p2p/node_identity.json")), StandardCharsets.UTF_8));
        assertEquals("{\"address\":\"w1\"}", new String(read(new File(files, "wallets/w1.wallet.json")), StandardCharsets.UTF_8));
        assertEquals("ECOaddr", app.getString("tx_from", ""));
        assertEquals(7, app.getLong("count", 0));
        assertEquals(0.5f, app.getFloat("rate", 0), 0);
        assertEquals(5000000000L, app.getLong("big", 0));
        assertTrue(app.getBoolean("on", false));
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2")), app.getStringSet("peers", null));
        assertFalse("keys the backup lacks are dropped", app.contains("extra"));
    }

    @Test
    public void theStartRestoresOnlyWhatIsMissing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Configured on the application context, the one MainActivity runs under.
        configured(app);
        PhoneContext old = new PhoneContext("old");
        new EcoChainStore(old);
        new NodeIdentityStore(old);
        // The backup folder is filled by hand from another phone's files rather than by a backup
        // run.
        Files.copy(new File(old.getFilesDir(), "eco/chain_state.json").toPath(), new File(root, "blockchain/chain_state.json").toPath());
        Files.copy(new File(old.getFilesDir(), "p2p/node_identity.json").toPath(), new File(root, "p2p/node_identity.json").toPath());
        write(new File(root, "wallets/w1.wallet.json"), "{\"address\":\"w1\"}");
        write(new File(root, "wallets/w2.wallet.json"), "{\"address\":\"old w2\"}");
        // The app already has its own identity and its own w2 vault, and both must survive the
        // start-up restore.
        new NodeIdentityStore(app);
        byte[] identity = read(new File(app.getFilesDir(), "p2p/node_identity.json"));
        write(new File(app.getFilesDir(), "wallets/w2.wallet.json"), "{\"address\":\"w2\"}");

        // Running the activity through its lifecycle performs the start-up restore. The chain file
        // and w1 come back, while the local identity and w2 are left as they were.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        File files = app.getFilesDir();
        assertArrayEquals(read(new File(root, "blockchain/chain_state.json")), read(new File(files, "eco/chain_state.json")));
        assertArrayEquals("a local identity stays", identity, read(new File(files, "p2p/node_identity.json")));
        assertEquals("{\"address\":\"w1\"}", new String(read(new File(files, "wallets/w1.wallet.json")), StandardCharsets.UTF_8));
        assertEquals("{\"address\":\"w2\"}", new String(read(new File(files, "wallets/w2.wallet.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void aFreshInstallUnlocksAWalletFromTheFolder() throws Exception {
        PhoneContext old = new PhoneContext("old");
        PersistentGalnoRaStore oldStore = configured(old);
        String address = new EcoVaultStore(old).create("correct horse").getString("address");
        oldStore.backupAll();

        PhoneContext fresh = new PhoneContext("fresh");
        EcoVaultStore vaults = new EcoVaultStore(fresh);
        try {
            // With no folder configured, a fresh install has no copy of the vault, and unlock
            // throws.
            vaults.unlock(address, "correct horse");
            fail("unlocked before the folder was configured");
        } catch (IllegalArgumentException expected) {
        }
        PersistentGalnoRaStore store = configured(fresh);
        // Once configured, unlock finds the vault through the folder and yields a non-empty
        // private WIF.
        assertTrue(vaults.unlock(address, "correct horse").getString("private_wif").length() > 0);

        write(new File(root, "wallets/ab_c_d.wallet.json"), "{}");
        // ':' and '/' in the name become '_', so ab:c/d maps to ab_c_d.wallet.json.
        store.restoreWalletIfMissing("ab:c/d");
        assertTrue(new File(fresh.getFilesDir(), "wallets/ab_c_d.wallet.json").isFile());
    }

    @Test
    public void theWalletSyncLogIsMirroredToOneDocument() throws Exception {
        PhoneContext phone = new PhoneContext("a");
        PersistentGalnoRaStore store = configured(phone);
        File local = new File(phone.getFilesDir(), "logs/wallet_sync.log");
        store.appendWalletSyncLog("first");
        store.appendWalletSyncLog("second");
        String[] copies = names(new File(root, "logs"));
        // Two appends go to a single copy whose name starts with wallet_sync_, not one copy per
        // append.
        assertEquals(1, copies.length);
        assertTrue(copies[0].startsWith("wallet_sync_"));
        String text = new String(read(local), StandardCharsets.UTF_8);
        // Each line holds two space-free fields, then two spaces, the message and a newline.
        assertTrue(text.matches("(?s)\\S+ \\S+  first\n\\S+ \\S+  second\n"));
        assertArrayEquals(read(local), read(new File(root, "logs/" + copies[0])));
    }

    @Test
    public void theLogIsTrimmedAndMovesOnWhenItsCopyCantBeWritten() throws Exception {
        PhoneContext phone = new PhoneContext("a");
        PersistentGalnoRaStore store = configured(phone);
        File local = new File(phone.getFilesDir(), "logs/wallet_sync.log");
        // 800 KiB of filler, more than twice the 384 KiB the log is cut to.
        char[] big = new char[800 * 1024];
        Arrays.fill(big, 'x');
        write(local, new String(big));
        store.appendWalletSyncLog("last");
        // One append cuts the file to exactly 393216 bytes (384 KiB), keeping its tail, which ends
        // with the new line.
        assertEquals(384 * 1024, local.length());
        assertTrue(new String(read(local), StandardCharsets.UTF_8).endsWith("  last\n"));

        File first = new File(root, "logs").listFiles()[0];
        // A read-only first copy makes the next mirror write fail.
        assertTrue(first.setWritable(false));
        store.appendWalletSyncLog("after");
        File[] copies = new File(root, "logs").listFiles();
        // The failed write moves on to a second copy, and the first keeps its 384 KiB.
        assertEquals(2, copies.length);
        // listFiles gives no fixed order, so the new copy is whichever file is not first.
        File second = copies[0].equals(first) ? copies[1] : copies[0];
        assertArrayEquals(read(local), read(second));
        assertEquals(384 * 1024, first.length());

        // A remembered copy that is gone gives way to a wallet_sync.log found in the folder.
        second.delete();
        File named = new File(root, "logs/wallet_sync.log");
        // An empty wallet_sync.log in the folder is taken up as the mirror once the remembered
        // copy is gone.
        write(named, "");
        store.appendWalletSyncLog("found");
        assertArrayEquals(read(local), read(named));
    }
}
