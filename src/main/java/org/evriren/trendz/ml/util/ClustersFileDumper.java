/*
 * Serializes the given cluster descriptions to one JSON array and overwrites a fixed asset file
 * with it, encoded in the platform default charset. Serialization or write errors are printed with
 * their stack trace and are not passed to the caller.
 */
package org.evriren.trendz.ml.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.ml.domain.ClusterInfo;

public class ClustersFileDumper {

    private static final Logger log = LoggerFactory.getLogger(ClustersFileDumper.class);

    public static void dumpClusters(List<ClusterInfo> clusterInfos){
        try {
            String str = new ObjectMapper().writeValueAsString(clusterInfos);
            FileUtils.write(new File("/home/devuser/projects/trendz_copy/ui/src/assets/clust-ext.json"), str, Charset.defaultCharset());
            log.info("Dumped {} clusters. Size {} chars", clusterInfos.size(), str.length() / 1000000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
