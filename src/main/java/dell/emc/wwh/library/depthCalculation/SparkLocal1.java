/*
 * Runs the local step of a depth-calculation Spark job. For each bacteria ID it reads a reference
 * length from that bacteria's length.txt, then gives each patient's .sam and .txt files to
 * DepthCalculationDNAExecutor.execLocal and unions every resulting dataset into one. Failures are
 * logged and skipped, either for a single patient or for a whole bacteria. The combined rows are
 * written as header CSV to outputPath. If no pair succeeded, a single all-zero placeholder row
 * with the same columns is written instead.
 */
package dell.emc.wwh.library.depthCalculation;

import dell.emc.datascience.statistics.descriptive.DepthCalculationDNAExecutor;
import dell.emc.wwh.library.utils.ArgumentsParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MetadataBuilder;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkLocal1 {

    private static final Logger LOG = LoggerFactory.getLogger(SparkLocal1.class);

    public static void main(String[] args) throws IOException {

        Map<String, Map<String, String>> depthCalArgs = setupArguments();

        ArgumentsParser argumentsParser = new ArgumentsParser();

        Options depthCalOptions = argumentsParser.createOptions(depthCalArgs);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;

        // A ParseException is rethrown unchecked, so cmd is never null past this block.
        try {
            // parse the command line passed arguments
            cmd = parser.parse(depthCalOptions, args);
        } catch (ParseException e) {
            // oops, something went wrong
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        // The session is not kept in a variable, but building it makes it the active session
        // registered under jobName.
        SparkSession.builder()
                .appName(cmd.getOptionValue("jobName"))
                .getOrCreate();

        LOG.info("dell.emc.wwh.spark.example.SparkLocal1.main()");

        String inputPath = cmd.getOptionValue("inputPath");
        String previousResults = cmd.getOptionValue("previousResults");
        String outputPath = cmd.getOptionValue("outputPath");
        LOG.info("input: {}\tprevres: {}\toutput: {}", inputPath, previousResults, outputPath);

        String patientIDsSam = cmd.getOptionValue("patientIDsSam");
        String bacteriaIDs = cmd.getOptionValue("bacteriaIDs");

        // Both ID lists use '-' as separator, so "P1-P2" gives {"P1", "P2"}. If either option is
        // absent, split throws NullPointerException.
        String[] patientID = patientIDsSam.split("-");
        String[] bacteriaID = bacteriaIDs.split("-");

        // Stays null until the first execLocal call succeeds, and the else branch at the end
        // depends on that.
        Dataset<Row> output = null;

        for (int k =0; k < bacteriaID.length; k++) {
            // With inputPath "/data" and bacteria "B1", this reads "/data/B1/length.txt" and, for
            // patient "P1", "/data/B1/P1.sam" and "/data/B1/P1.txt".
            String inputFileBac = inputPath+"/" + bacteriaID[k] ;
            Configuration conf = new Configuration();
            FileSystem fsLength = FileSystem.get(URI.create(inputFileBac+"/length.txt"), conf);

            FSDataInputStream bacteriaLengthStream = null;
            String length;
            BufferedReader bacteriaLengthReader;

            try {
                LOG.debug("BEFORE BEFORE BUFREADER");
                bacteriaLengthStream = fsLength.open(new Path(inputFileBac + "/length.txt"));
                LOG.debug("BEFORE BUFREADER");
                bacteriaLengthReader = new BufferedReader(new InputStreamReader(bacteriaLengthStream));
                LOG.debug("AFTER BUFREADER");

                // Each line overwrites the value, so an empty file leaves 0. A non-integer line
                // throws NumberFormatException, which the outer catch takes, skipping this
                // bacteria.
                int lengthBacteria=0;

                // the last line of length.txt holds the bacteria length
                while ((length = bacteriaLengthReader.readLine()) != null) {
                    lengthBacteria=Integer.parseInt(length);
                }


                for (int i = 0; i < patientID.length; i++) {
                    String inputFileSam = inputFileBac + "/" + patientID[i] + ".sam";
                    String inputFileDepth = inputFileBac + "/" + patientID[i] + ".txt";

                    System.out.println(inputFileSam);

                    FileSystem fsSam = FileSystem.get(URI.create(inputFileSam), conf);
                    FSDataInputStream inSam = null;
                    FileSystem fsDepth = FileSystem.get(URI.create(inputFileDepth), conf);
                    FSDataInputStream inDepth = null;

                try {
                    // Open the file needed for the calculation
                    inSam = fsSam.open(new Path(inputFileSam));
                    inDepth = fsDepth.open(new Path(inputFileDepth));

                    // The first success seeds output, and each later result is unioned onto it.
                    // Union matches columns by position, so every execLocal result must share one
                    // column order.
                    if (output == null) {
                        output = DepthCalculationDNAExecutor.execLocal(inSam, inDepth, patientID[i], lengthBacteria, bacteriaID[k]);
                    } else {
                        Dataset<Row> intermediateRes = DepthCalculationDNAExecutor.execLocal(inSam, inDepth, patientID[i], lengthBacteria, bacteriaID[k]);
                        intermediateRes.show();
                        output = output.union(intermediateRes);
                    }
                    } catch (Exception e){
                        LOG.info("INNER EXCEPTION:");
                        LOG.info(e.toString());
                    } finally {
                        // Both streams are closed whether or not execLocal succeeded, and
                        // closeStream ignores a null stream that never opened.
                        IOUtils.closeStream(inSam);
                        IOUtils.closeStream(inDepth);
                    }
                }


            } catch (Exception e){
                LOG.info("OUTER EXCEPTION");
                LOG.info(e.toString());
            } finally {
                IOUtils.closeStream(bacteriaLengthStream);
            }
        }

        LOG.info("OUTPUT: " + output);

        if(output != null) {
            output.show();
            // With Spark's default save mode, the write fails if outputPath already exists.
            output.write()
                    .option("header", "true")
                    .csv(outputPath);
        }
        else{
            // No pair succeeded, so a fixed one-row dataset is written instead, keeping outputPath
            // in the same header-CSV shape.
            SparkSession dataPrepareSpark = SparkSession.builder()
                    .master("local[4]").appName(cmd.getOptionValue("jobName")).getOrCreate();

            //return a df with 0.0 for the obtained metrics
            ArrayList<Row> rows = new ArrayList<Row>();


            StructField[] resultFields ={
                    new StructField("depth", DataTypes.DoubleType, false, (new MetadataBuilder()).build()),
                    new StructField("coverage", DataTypes.DoubleType, false, (new MetadataBuilder()).build()),
                    new StructField("integral", DataTypes.IntegerType, false, (new MetadataBuilder()).build()),
                    new StructField("readCount", DataTypes.IntegerType, false, (new MetadataBuilder()).build()),
                    new StructField("count", DataTypes.IntegerType, false, (new MetadataBuilder()).build()),
                    new StructField("patientID", DataTypes.StringType, false, (new MetadataBuilder()).build()),
                    new StructField("bacteriaID", DataTypes.StringType, false, (new MetadataBuilder()).build())
            };
            // Values follow the schema order and types: two doubles, three ints, then two literal
            // strings that stand for the ID columns.
            rows.add(RowFactory.create(0.0,0.0,0,0,0,"patientID","bacteriaID"));
            StructType resultSchema = new StructType(resultFields);
            output =  dataPrepareSpark.createDataFrame(rows,resultSchema);
            output.write()
                    .option("header", "true")
                    .csv(outputPath);
        }
    }

    /**
     * Maps each option name to its description and type attributes, which
     * ArgumentsParser.createOptions turns into the Options parsed in main.
     */
    public static Map<String, Map<String, String>> setupArguments() {
        Map<String, Map<String, String>> depthArguments = new HashMap<>();
        depthArguments.put("inputPath", new HashMap<String, String>() {{
            put("description", "the input file path");
            put("type", "String");

        }});
        depthArguments.put("previousResults", new HashMap<String, String>() {{
            put("description", "the previous results file path");
            put("type", "String");

        }});
        depthArguments.put("outputPath", new HashMap<String, String>() {{
            put("description", "the output file path");
            put("type", "String");

        }});
        depthArguments.put("jobName", new HashMap<String, String>() {{
            put("description", "the job name");
            put("type", "String");
        }});
        depthArguments.put("patientIDsSam", new HashMap<String, String>() {{
            put("description", "Patients' ids used by the job");
            put("type", "String");
        }});
        depthArguments.put("bacteriaIDs", new HashMap<String, String>() {{
            put("description", "bacterias' ids used by the job");
            put("type", "String");
        }});

        return depthArguments;
    }


}
