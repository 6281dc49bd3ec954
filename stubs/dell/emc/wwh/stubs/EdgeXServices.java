/*
 * Starts what the EdgeX histogram job needs on this machine, from the environment variables that the
 * job reads: the real HDFS (Hadoop's MiniDFSCluster, one datanode) on NAMENODE_HOST:NAMENODE_PORT
 * (default localhost:9000) and the catalog stand-in (CatalogServer) on WWH_CATALOG_HOST:WWH_CATALOG_PORT
 * (default localhost:7777). Each device's event file, found beside the catalog file at the device's
 * coreDataLocation, is copied into HDFS at that location.
 */
package dell.emc.wwh.stubs;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public class EdgeXServices implements AutoCloseable {

    private final MiniDFSCluster hdfs;
    private final CatalogServer catalog;

    /** Usage: {@code EdgeXServices <catalog file>}; runs until stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: EdgeXServices <catalog file>");
            System.exit(2);
        }
        EdgeXServices services = new EdgeXServices(Paths.get(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(services::close));
        System.out.println("HDFS at hdfs://" + env("NAMENODE_HOST", "localhost") + ":" + env("NAMENODE_PORT", "9000")
                + ", catalog at http://" + env("WWH_CATALOG_HOST", "localhost") + ":" + env("WWH_CATALOG_PORT", "7777") + "/catalog/v1/");
        Thread.currentThread().join();
    }

    public EdgeXServices(Path catalogFile) throws IOException {
        Path data = Files.createTempDirectory("edgex-hdfs");
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, data.toString());
        hdfs = new MiniDFSCluster.Builder(conf).nameNodePort(Integer.parseInt(env("NAMENODE_PORT", "9000")))
                .numDataNodes(1).format(true).build();
        hdfs.waitActive();
        catalog = new CatalogServer(catalogFile, env("WWH_CATALOG_HOST", "localhost"), Integer.parseInt(env("WWH_CATALOG_PORT", "7777")));
        FileSystem fs = hdfs.getFileSystem();
        Path folder = catalogFile.toAbsolutePath().getParent();
        for (JsonElement instance : catalog.instances()) {
            JsonElement location = instance.getAsJsonObject().get("coreDataLocation");
            Path events = location == null ? null : folder.resolve(location.getAsString());
            if (events != null && Files.exists(events)) {
                fs.copyFromLocalFile(new org.apache.hadoop.fs.Path(events.toUri()), new org.apache.hadoop.fs.Path("/" + location.getAsString()));
            }
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value != null && value.length() > 0 ? value : fallback;
    }

    @Override
    public void close() {
        catalog.close();
        hdfs.shutdown();
    }
}
