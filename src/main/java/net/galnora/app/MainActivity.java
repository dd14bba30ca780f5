package net.galnora.app;

import android.app.Activity;
import android.os.Bundle;

import net.galnora.app.mining.EcoMinerEngine;
import net.galnora.app.p2p.AndroidP2pNode;
import net.galnora.app.storage.PersistentGalnoRaStore;

/**
 * The app's start: brings back missing critical files from the persistent folder, then creates the
 * P2P node and the miner, joins them and starts the node on its default port.
 */
public final class MainActivity extends Activity {
    private static final int P2P_PORT = 6088;

    private AppStateStore state;
    private AndroidP2pNode node;
    private EcoMinerEngine miner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = new AppStateStore(this);
        try {
            new PersistentGalnoRaStore(this).restoreMissingCriticalFiles();
        } catch (Exception e) {
            state.addLog("WARN", "Restore from the persistent folder failed: " + e.getMessage());
        }
        try {
            node = new AndroidP2pNode(this);
            miner = new EcoMinerEngine(this);
            miner.setP2pNode(node);
            node.start(P2P_PORT, "");
            state.addLog("INFO", "P2P node " + node.nodeId() + " listening on port " + P2P_PORT);
        } catch (Exception e) {
            state.addLog("ERROR", "P2P node failed to start: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        if (miner != null) miner.stop();
        if (node != null) node.stop();
        super.onDestroy();
    }
}
