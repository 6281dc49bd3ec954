/*
 * Sums a text file that holds one integer per line and writes the total to the output directory.
 * It takes positional arguments in this order: the input path, the output directory and the Spark
 * application name. The input path may be the text output of the sparksql LocalJob.
 */
package dell.emc.wwh.library.sum;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalJob {

    private static final Logger LOG =  LoggerFactory.getLogger(GlobalJob.class);

    public static void main(String[] args) throws IOException {

        String inputFile = args[0];
        String outputFile = args[1];

        LOG.debug("input:" + inputFile + "\toutput:" + outputFile);


        // The third positional argument becomes the application name, so at least three arguments
        // are required.
        SparkConf conf = new SparkConf().setAppName(args[2]);
        JavaSparkContext sc = new JavaSparkContext(conf);

        JavaRDD<String> textFile = sc.textFile(inputFile);
        Integer sum = textFile
                .map(Integer::parseInt)
                .reduce((a, b) -> a + b);

        FileSystem fileSystem = FileSystem.get(sc.hadoopConfiguration());

        // The total goes into a single file named results inside the output path, as decimal UTF-8
        // text with no newline.
        OutputStream stream = fileSystem.create(new Path(outputFile+"/results"));
        BufferedOutputStream outputStream = new BufferedOutputStream(stream);

        outputStream.write(String.valueOf(sum).getBytes("UTF-8"));
        outputStream.close();

        sc.stop();
    }
}
