/*
 * Reads a headerless CSV, turns its second column into integers and saves them as text, one number
 * per line. This is the format GlobalJob sums. The arguments are positional: input path, previous
 * results (logged only), output path and application name.
 */
package dell.emc.wwh.library.sum.sparksql;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalJob {

    private static final Logger LOG = LoggerFactory.getLogger(LocalJob.class);

    public static void main(String[] args) {

        // counter walks through args in order, so all four positional arguments must be present or
        // indexing throws.
        int counter = 0;
        String inputFile = args[counter++];
        String prevResults = args[counter++];

        String outputFile = args[counter++];
        String appName = args[counter++];

        SparkSession spark = SparkSession.builder().appName(appName).getOrCreate();

        LOG.info("input: {}\tprevres: {}\toutput: {}", inputFile, prevResults, outputFile);

        // No header option is set, so the first line is treated as data and must also be numeric
        // in column 1.
        Dataset<Row> dataset = spark.read().csv(inputFile);
        // The column at index 1 is read as a string and then parsed. A null or non-numeric cell
        // makes the parse throw.
        Dataset<Integer> map = dataset.map((MapFunction<Row, String>) value -> value.getString(1), Encoders.STRING())
                .map((MapFunction<String, Integer>) Integer::parseInt, Encoders.INT());
        // saveAsTextFile fails if the output path already exists.
        map.rdd().saveAsTextFile(outputFile);

        spark.stop();
    }
}
