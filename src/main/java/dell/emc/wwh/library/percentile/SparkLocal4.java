/*
 * Runs stage 4 of a percentile computation on Spark. The options described by setupArguments are
 * parsed, and the input CSV and the previous-result CSVs named in a comma-separated list are
 * loaded with header rows. PercentileExecutor.execLocal receives both, with the chosen column,
 * percentile, precision and minimum record count. Input and result are shown, and the result is
 * saved as a header CSV at outputPath.
 */
package dell.emc.wwh.library.percentile;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidGlobalParameterException;
import dell.emc.datascience.statistics.descriptive.PercentileExecutor;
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

public class SparkLocal4 {
    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal4.class);

    public static void main(String[] args) throws ColumnNotFoundException, InvalidGlobalParameterException {

        Map<String, Map<String, String>> percentileArgs = setupArguments();
        ArgumentsParser argumentsParser = new ArgumentsParser();

        Options percentileOptions = argumentsParser.createOptions(percentileArgs);
        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        try {
            // A command line these options don't accept raises ParseException, which is wrapped
            // below.
            cmd = parser.parse(percentileOptions, args);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // Create a SparkSession
        SparkSession spark = SparkSession.builder().appName(cmd.getOptionValue("jobName")).getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal4.main()");

        // getOptionValue yields null for an option that was not passed. For previousResults, that
        // surfaces as a NullPointerException at the split below.
        String inputPath = cmd.getOptionValue("inputPath");
        String previousResults = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath, previousResults, outputPath);

        String colToPerc = cmd.getOptionValue("column");
        // All options are typed String, so integers are parsed here, and text like "10%" throws
        // NumberFormatException.
        int percentileK = Integer.parseInt(cmd.getOptionValue("percentileK"));
        int precision = Integer.parseInt(cmd.getOptionValue("precision"));
        int minRecords = Integer.parseInt(cmd.getOptionValue("minRecords"));

//        Load the dataset here/
        Dataset<Row> data =
                spark.read().option("header", "true").csv(inputPath);
        // Every listed path is read, and split discards trailing empty entries. header makes each
        // file's first line its column names, with all values read as strings.
        Dataset<Row> prevResData =
                spark.read().option("header", "true").csv(previousResults.split(","));

        // Printing the input runs a read job and shows at most 20 rows.
        data.show();
        // The Object cast keeps the String array as one argument, so the placeholder shows all
        // column names.
        LOG.info("dataset columns: {}", (Object) data.columns());

        // dataset to store results for histo computation
        Dataset<Row> output = PercentileExecutor.execLocal(data, colToPerc, percentileK, 4, prevResData, precision, minRecords);


        // show evaluates the result, and the write below evaluates it again because it is not
        // cached.
        output.show();
        // This is logged before writing starts. Under the default save mode, the write fails if
        // outputPath already exists.
        LOG.info("output dataset from local job iteration 4 written to: {}", outputPath);

        // storing the result at outputPath
        output.write().option("header", "true").csv(outputPath);
    }

    /**
     * Builds fresh maps on each call, from option name to a description and a type. Double-brace
     * initialisation makes each inner map an anonymous HashMap subclass.
     */
    public static Map<String, Map<String, String>> setupArguments() {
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
            put("description",
                    "value of percentile to be calculated, eg: 5th percentile, etc.");
            put("type", "String");
        }});

        return percentileArguments;

    }
}
