/*
 * Draws map markers for SightMarkerItem objects through the maps utility library's
 * DefaultClusterRenderer. Items are grouped only when the build flavor allows clustering and the
 * listener reports the map not busy. The renderer keeps the latest cluster set from
 * onClustersChanged, so findClusterContaining can look up the cluster holding a sight. It also
 * forwards camera-idle events to the same listener that gates clustering.
 */
package app.map2;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collections;
import java.util.Set;

import app.config.BuildFlavor;
import app.logging.Logs;

public class ClusterRenderer extends DefaultClusterRenderer<SightMarkerItem> implements GoogleMap.OnCameraIdleListener {

    private final ClusterCameraListener listener;
    /**
     * Starts empty and is replaced, not merged, on each clustering pass.
     */
    private Set<? extends Cluster<SightMarkerItem>> clusters = Collections.emptySet();

    public ClusterRenderer(Context context, GoogleMap map,
                           ClusterManager<SightMarkerItem> clusterManager, ClusterCameraListener listener) {
        super(context, map, clusterManager);
        this.listener = listener;

        // The base shouldRenderAsCluster then groups only clusters of five or more items, the same
        // threshold findClusterContaining checks.
        setMinClusterSize(5);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<SightMarkerItem> cluster) {
        // Evaluated left to right and stops at the first false result, in which case the cluster's
        // items are drawn as single markers.
        return BuildFlavor.isClusteringEnabled() && !listener.isMapBusy() && super.shouldRenderAsCluster(cluster);
    }

    /**
     * Searches only clusters of at least the minimum cluster size (5) and matches by position, so
     * another item at the same position also matches. Returns null when no such cluster holds it.
     * clusters is empty until the first onClustersChanged.
     */
    public Cluster<SightMarkerItem> findClusterContaining(SightMarkerItem sight) {
        for (Cluster<SightMarkerItem> cluster : clusters) {
            if (cluster.getSize() < getMinClusterSize()) continue;
            for (SightMarkerItem item : cluster.getItems()) {
                Logs.log(item.toString());
                if (item.getPosition().equals(sight.getPosition())) {
                    return cluster;
                }
            }
        }
        return null;
    }

    @Override
    protected void onBeforeClusterItemRendered(SightMarkerItem sight,
                                               MarkerOptions options) {
        options.icon(sight.createIcon());
        // Flat markers lie on the map surface, and the centre anchor puts the icon's middle on the
        // item position.
        options.flat(true);
        options.anchor(0.5f, 0.5f);
        super.onBeforeClusterItemRendered(sight, options);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<SightMarkerItem>> clusters) {
        super.onClustersChanged(clusters);
        this.clusters = clusters;
    }

    @Override
    public void onCameraIdle() {
        listener.onCameraIdle();
    }


    public interface ClusterCameraListener {
        boolean isMapBusy();

        void onCameraIdle();
    }

}
