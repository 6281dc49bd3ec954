package dell.emc.datascience;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/** Small datasets for the executor tests, all columns strings as the jobs' CSV reader gives them. */
public final class TestTables {

    /**
     * Only static helpers; never instantiated.
     */
    private TestTables() {
    }

    /** A dataset with the comma-separated header's columns and one row per comma-separated row. */
    public static Dataset<Row> table(String header, String... rows) {
        String[] names = header.split(",");
        List<String> selects = new ArrayList<>();
        for (String row : rows) {
            // The -1 limit keeps trailing empty values, so a row such as "0,5," still has three
            // values and its last column becomes ''.
            String[] values = row.split(",", -1);
            List<String> columns = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                // Every value is a quoted literal, so every column is a string type.
                columns.add("'" + values[i] + "' AS " + names[i]);
            }
            selects.add("SELECT " + String.join(", ", columns));
        }
        // UNION ALL keeps duplicate rows; at least one row is needed or the query text is empty.
        return SparkSession.builder().getOrCreate().sql(String.join(" UNION ALL ", selects));
    }

    /** The rows of a dataset, each as its comma-separated values. */
    public static List<String> rows(Dataset<Row> data) {
        List<String> rows = new ArrayList<>();
        for (Row row : data.collectAsList()) {
            rows.add(row.mkString(","));
        }
        return rows;
    }
}
