/*
 * Spark driver that copies the lines of text at args[0] into a new text output at args[2], using
 * args[3] as the application name.
 */
package dell.emc.wwh.library.wordCount.spark;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to represent a preprocessing step in the pipeline.
 */
public class Preprocess2 {
    private static final Logger LOG = LoggerFactory.getLogger(Preprocess2.class);

    /**
     * Needs at least four arguments; with fewer, an ArrayIndexOutOfBoundsException ends the run
     * before any Spark work.
     */
    public static void main(String[] args) {
        LOG.info("preprocess2");
        // args
        String inputFile = args[0];
        String prevResults = args[1];
        String outputFile = args[2];
        LOG.info("input:" + inputFile + "\toutput:" + outputFile);
        // instantiate spark pipeline stuff
        SparkConf conf = new SparkConf().setAppName(args[3]);
        JavaSparkContext sc = new JavaSparkContext(conf);
        JavaRDD<String> textFile = sc.textFile(inputFile);

        textFile.saveAsTextFile(outputFile);

        // saveAsTextFile is an action and has finished by this point, so closing the context
        // afterwards releases the application without losing output.
        sc.close();
    }

}
