package dell.emc.wwh.library.sum;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.SumExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkLocal1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    /**
     * Main function for the spark job
     * 
     * @param args
     * @throws ColumnNotFoundException 
     */
    public static void main(String[] args) throws ColumnNotFoundException {

        Map<String, Map<String, String>> sumArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options sumOptions = argumentsParser.createOptions(sumArgs);
                
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            // Any option not defined in setupArguments makes parse fail, and the error is rethrown
            // as IllegalArgumentException.
            cmd = parser.parse(sumOptions, args);
        } catch (ParseException e) {            
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        
        // jobName names the Spark application. If a session already exists, getOrCreate reuses it.
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();
        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");
        
        String inputFile = cmd.getOptionValue("inputPath");
        String prevResults = cmd.getOptionValue("previousResults");
        String outputFile = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputFile, prevResults, outputFile);
        
        
        String colToSum = cmd.getOptionValue("column");
        // minRecords is kept as text in the options and parsed here. If it is missing,
        // getOptionValue returns null and parseInt throws NumberFormatException before any data is
        // read.
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

        System.out.println("Arguments passed to Global Cluster: " + Arrays.toString(args));
        // The first CSV line is used for column names, so colToSum must match a header name.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputFile);

        // The third argument is passed as an empty String array.
        Dataset<Row> output = SumExecutor.execLocal(data, colToSum, new String[0], minRecords);
        // The header is written again so that the aggregator, which reads with header set to true,
        // gets named columns.
        output.write().option("header", "true").csv(outputFile + "/sum");
    }

    /**
     * Defines six options, each of which takes a value. All six store their type as the text
     * String, and minRecords is converted later by main.
     */
    public static Map<String, Map<String, String>> setupArguments() {
        Map<String, Map<String, String>> sumArguments = new HashMap<>();
        sumArguments.put("inputPath", new HashMap<String, String>() {
            {
                put("description", "the input file path");
                put("type", "String");
            }
        });

        sumArguments.put("previousResults", new HashMap<String, String>() {
            {
                put("description", "the previous results file path");
                put("type", "String");
            }
        });

        sumArguments.put("outputPath", new HashMap<String, String>() {
            {
                put("description", "the output file path");
                put("type", "String");
            }
        });
        
        sumArguments.put("column", new HashMap<String, String>() {
            {
                put("description", "the data column to perform sum on");
                put("type", "String");
            }
        });

        sumArguments.put("minRecords", new HashMap<String, String>() {
            {
                put("description", "the minimum records allowed");
                put("type", "String");
            }
        });

                sumArguments.put("jobName", new HashMap<String, String>() {
                    {
                        put("description", "the job name");
                        put("type", "String");
                    }
                });

        return sumArguments;
    }
}
