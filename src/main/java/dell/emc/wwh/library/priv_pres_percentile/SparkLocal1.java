/*
 * Local step of the first iteration of the privacy-preserving percentile job, run on one site's
 * own data. main parses twelve options and reads a single headed CSV input. It runs
 * PrivacyPreservingPercentileExecutor.execLocal on the chosen column and then
 * HistogramExecutor.execLocal on the same column with the min, max and slices bounds. The two
 * results are written as single CSV files to outputPath/percentile and outputPath/histogram.
 * SparkAggregator1 sorts its inputs by those two suffixes, and SparkAggregator2 rebuilds the same
 * layout to gather local results.
 */
package dell.emc.wwh.library.priv_pres_percentile;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.statistics.descriptive.HistogramExecutor;
import dell.emc.datascience.statistics.descriptive.PrivacyPreservingPercentileExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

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

/**
 * Class which sets arguments and executes Privacy Preserving Percentile in Local, in its first iteration
 */
public class SparkLocal1 {

    private final static Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    /**
     * All numeric options are required: a missing integer makes Integer.parseInt throw
     * NumberFormatException, and a missing min or max makes Double.parseDouble throw
     * NullPointerException.
     */
    public static void main(String[] args) {

        Map<String, Map<String, String>> percentileArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();
        Options percentileOptions = argumentsParser.createOptions(percentileArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(percentileOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");




        // Unlike Preprocessor, inputPath is not split on commas here; it is passed to Spark as one
        // path.
        String inputPath = cmd.getOptionValue("inputPath");
        String previousResults = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");

        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath, previousResults, outputPath);

        String colToPerc = cmd.getOptionValue("column");
        int percentileK = Integer.parseInt(cmd.getOptionValue("percentileK"));
        int precision =  Integer.parseInt(cmd.getOptionValue("precision"));

        // slices, min and max feed only the histogram step; percentileK, precision, securityPoints
        // and minRecords feed only the percentile step.
        int slices = Integer.parseInt(cmd.getOptionValue("slices"));
        Double min = Double.parseDouble(cmd.getOptionValue("min"));
        Double max = Double.parseDouble(cmd.getOptionValue("max"));

        int securityPoints = Integer.parseInt(cmd.getOptionValue("securityPoints"));
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

        LOG.info("Column to percentile: {}", colToPerc);
        LOG.info("percentile k: {}", percentileK);
        LOG.info("precision: {}", precision);
        LOG.info("security points: {}", securityPoints);
        LOG.info("slices: {}", slices);

        // CSV columns are read as strings with names taken from the header, so the column option
        // must name a header field.
        Dataset<Row> data = spark.read().option("header", "true").csv(inputPath);

        data.show();

        // The cast to Object makes SLF4J log the whole column array as one argument instead of
        // spreading it as varargs.
        LOG.info("dataset columns: {}", (Object) data.columns());

        try{
            // The iteration argument 1 matches the first-iteration role in the class comment.
            Dataset<Row> privPreservingOutput = PrivacyPreservingPercentileExecutor.execLocal(data,
                    colToPerc,
                    percentileK,
                    1,
                    null,
                    null,
                    precision,
                    securityPoints,
                    minRecords);
            privPreservingOutput.show();

            LOG.info("output percentile from local job iteration 1 written to: {}", outputPath);

            // The percentile file is written before the histogram is computed, so a histogram
            // failure leaves only the percentile output on disk.
            privPreservingOutput.coalesce(1).write().option("header", "true").csv(outputPath + "/percentile");

            //      histogram stuff starts here

            Dataset<Row> histogramOutput = HistogramExecutor.execLocal(data, colToPerc, min, max, slices);
            histogramOutput.show();

            LOG.info("output histogram from local job iteration 1 written to: {}", outputPath);

            // The "/histogram" suffix is the substring that SparkAggregator1 uses to route this
            // file to its histogram input.
            histogramOutput.coalesce(1).write().option("header", "true").csv(outputPath + "/histogram");

        }catch (ColumnNotFoundException e) {
            // A missing column is rethrown unchecked, which ends the job with no further output.
            throw new RuntimeException(e);
        }
    }

    /**
     * Method to set up arguments to perform operation
     *
     * @return Map with argument
     */
    public static Map<String, Map<String, String>> setupArguments() {

        // Declares twelve options, all typed String; numeric values are converted in main.
        Map<String, Map<String, String>> percentileArguments = new HashMap<String, Map<String, String>>();

        percentileArguments.put("inputPath", new HashMap<String, String>() {{
            put("description", "the input file path");
            put("type", "String");
        }});

        percentileArguments.put("previousResults", new HashMap<String, String>() {{
            put("description", "the previous results file path");
            put("type", "String");
        }});

        percentileArguments.put("outputPath", new HashMap<String, String>() {{
            put("description", "the output file path");
            put("type", "String");
        }});

        percentileArguments.put("jobName", new HashMap<String, String>() {{
            put("description", "the job name");
            put("type", "String");
        }});

        percentileArguments.put("column", new HashMap<String, String>() {{
            put("description", "the data column to perform privacy preserving percentile on");
            put("type", "String");
        }});
        percentileArguments.put("minRecords", new HashMap<String, String>() {{
            put("description", "the minimum records allowed");
            put("type", "String");
        }});
        percentileArguments.put("slices", new HashMap<String, String>() {{
            put("description", "the number of slices");
            put("type", "String");
        }});
        percentileArguments.put("min", new HashMap<String, String>() {{
            put("description", "the minimum value");
            put("type", "String");
        }});
        percentileArguments.put("max", new HashMap<String, String>() {{
            put("description", "the maximum value");
            put("type", "String");
        }});
        percentileArguments.put("precision", new HashMap<String, String>() {{
            put("description", "the precision value");
            put("type", "String");
        }});
        percentileArguments.put("percentileK", new HashMap<String, String>() {{
            put("description", "value of percentile to be calculated, eg: 5th percentile, etc.");
            put("type", "String");
        }});
        percentileArguments.put("securityPoints", new HashMap<String, String>() {{
            put("description", "");
            put("type", "String");
        }});

        return percentileArguments;
    }

}
