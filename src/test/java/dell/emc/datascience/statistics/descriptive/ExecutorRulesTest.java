/*
 * Calls the descriptive executors directly on tiny datasets whose columns are all strings. The
 * tests cover the empty or zero result a local step gives when there are too few rows, and how
 * group-by columns carry from a local sum or count into the global one. They also cover how
 * histogram slices take their bounds with and without given limits, that every global step and a
 * local sum throw when their columns are absent, and how calcDepth adds up a string of counts and
 * letters.
 */
package dell.emc.datascience.statistics.descriptive;

import static dell.emc.datascience.TestTables.rows;
import static dell.emc.datascience.TestTables.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dell.emc.datascience.exceptions.ColumnNotFoundException;
import dell.emc.datascience.exceptions.InvalidDatasetException;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ExecutorRulesTest {

    /**
     * Each argument is one "g,v" row, so every dataset has the group column g and the value column
     * v.
     */
    private static Dataset<Row> data(String... rows) {
        return table("g,v", rows);
    }

    @Test
    public void fewerRowsThanMinRecordsGiveTheEmptyOrZeroResult() throws Exception {
        // Two rows against a minRecords of 3 must give each executor's empty shape, not a computed
        // value.
        Dataset<Row> two = data("a,1", "a,2");
        Dataset<Row> sum = SumExecutor.execLocal(two, "v", new String[0], 3);
        // The sum keeps its single "sum" column but has no rows.
        assertEquals(List.of("sum"), List.of(sum.columns()));
        assertEquals(0, sum.count());
        // The ungrouped average is a single row of count 0, sum 0.0 and average 0.0, and the
        // grouped one still puts g before its three columns.
        assertEquals(List.of("0,0.0,0.0"), rows(AverageExecutor.execLocal(two, "v", new String[0], 3)));
        assertEquals(List.of("g", "count", "sum", "average"), List.of(AverageExecutor.execLocal(two, "v", new String[]{"g"}, 3).columns()));
        // Maximum, minimum and standard deviation give a dataset with no columns at all.
        assertEquals(0, MaximumExecutor.execLocal(two, "v", new String[0], 3).columns().length);
        assertEquals(0, MinimumExecutor.execLocal(two, "v", new String[0], 3).columns().length);
        assertEquals(0, StandardDeviationExecutor.execLocal(two, "v", 1, null, 3).columns().length);
        // With minRecords 2, equal to the row count, the rows are used: 1 + 2 = 3.0, so only
        // strictly fewer rows give the empty result.
        assertEquals(List.of("3.0"), rows(SumExecutor.execLocal(two, "v", new String[0], 2)));
    }

    @Test
    public void groupByColumnsKeepTheirGroupsFromLocalToGlobal() throws Exception {
        Dataset<Row> self = SumExecutor.execLocal(data("a,1", "b,2", "a,3"), "v", new String[]{"g"}, -1);
        Dataset<Row> other = SumExecutor.execLocal(data("b,10", "c,5"), "v", new String[]{"g"}, -1);
        // The union of both clusters' grouped sums adds by group: a = 1 + 3 = 4, b = 2 + 10 = 12,
        // c = 5. The result is sorted by g so that the assertion does not rest on the global
        // output's order.
        assertEquals(List.of("a,4.0", "b,12.0", "c,5.0"), rows(SumExecutor.execGlobal(self.union(other)).sort("g")));
        Dataset<Row> counts = CountExecutor.execLocal(data("a,1", "b,2", "a,3"), new String[]{"g"});
        // The local count lists b before a. The global step then adds the extra "a" row, 2 + 2 =
        // 4, and b stays at 1.
        assertEquals(List.of("b,1", "a,2"), rows(counts));
        assertEquals(List.of("b,1", "a,4"), rows(CountExecutor.execGlobal(counts.union(counts.filter("g = 'a'")))));
    }

    @Test
    public void histogramWithGivenBoundsHasOpenAndZeroCountSlices() throws Exception {
        // Bounds 15 and 45 with 3 slices give a width of 10, plus an open slice below 15 and one
        // above 45. The value 10 falls in the lower open slice, while 20 and 30 land in the first
        // two inner slices. The empty 35–45 slice and the empty upper open slice still appear,
        // with count 0.
        Dataset<Row> histogram = HistogramExecutor.execLocal(data("x,10", "x,20", "x,30"), "v", 15.0, 45.0, 3);
        assertEquals(List.of("(-∞, 15.00),-Infinity,15.0,1", "(15.00, 25.00),15.0,25.0,1", "(25.00, 35.00),25.0,35.0,1",
                "(35.00, 45.00),35.0,45.0,0", "(45.00, ∞),45.0,Infinity,0"), rows(histogram));
    }

    @Test
    public void histogramWithoutBoundsSlicesFromMinimumToMaximum() throws Exception {
        Dataset<Row> histogram = HistogramExecutor.execLocal(data("x,10", "x,20", "x,30"), "v", null, null, 2);
        // Without bounds the slices run from the minimum 10 to the maximum 30 in widths of 10. The
        // last upper bound is the maximum plus one, 31, so 30 lands in the last slice. The second
        // case shows the same with 1 to 2 in thirds, where the last slice ends at 3.00.
        assertEquals(List.of("(10.00, 20.00),10.0,20.0,1", "(20.00, 31.00),20.0,31.0,2"), rows(histogram));
        histogram = HistogramExecutor.execLocal(data("x,1", "x,1.5", "x,2"), "v", null, null, 3).select("slice", "count");
        assertEquals(List.of("(1.00, 1.33),1", "(1.33, 1.67),1", "(1.67, 3.00),1"), rows(histogram));
    }

    @Test
    public void histogramWithOnlyAGivenMaximumPutsTheValuesAboveItInTheOpenSlice() throws Exception {
        // Only a maximum is given, so the minimum comes from the data: (25 − 10) / 3 = 5 per
        // slice. The value 27 goes into the open slice above 25, and there is no open slice below.
        Dataset<Row> histogram = HistogramExecutor.execLocal(data("x,10", "x,20", "x,27"), "v", null, 25.0, 3);
        assertEquals(List.of("(10.00, 15.00),10.0,15.0,1", "(15.00, 20.00),15.0,20.0,0", "(20.00, 25.00),20.0,25.0,1",
                "(25.00, ∞),25.0,Infinity,1"), rows(histogram));
    }

    @Test
    public void aggregatorsRejectADatasetWithoutTheirColumns() {
        // Holds only g and v, none of the columns that any global step reads.
        Dataset<Row> wrong = data("a,1");
        for (ThrowingRunnable global : List.<ThrowingRunnable>of(() -> SumExecutor.execGlobal(wrong), () -> CountExecutor.execGlobal(wrong),
                () -> AverageExecutor.execGlobal(wrong), () -> MaximumExecutor.execGlobal(wrong), () -> MinimumExecutor.execGlobal(wrong),
                () -> HistogramExecutor.execGlobal(wrong), () -> VarianceExecutor.execGlobal(wrong, 2))) {
            assertThrows(InvalidDatasetException.class, global);
        }
        // A local sum on the absent column w must name it, quoted, in its message.
        ColumnNotFoundException e = assertThrows(ColumnNotFoundException.class, () -> SumExecutor.execLocal(wrong, "w", new String[0], -1));
        assertEquals("Cannot find column to compute sum: (\"w\")", e.getMessage());
    }

    @Test
    public void calcDepthAddsTheMatchedRunsAcrossSkippedGaps() {
        assertEquals(10, DepthCalculationDNAExecutor.calcDepth("10M"));
        assertEquals(10, DepthCalculationDNAExecutor.calcDepth("5M3N5M"));
        assertEquals(9, DepthCalculationDNAExecutor.calcDepth("3M2N4M1N2M"));
        assertEquals(0, DepthCalculationDNAExecutor.calcDepth("*"));
        assertEquals(10, DepthCalculationDNAExecutor.calcDepth("5S10M"));
        assertEquals(7, DepthCalculationDNAExecutor.calcDepth("3M2I4M1D"));
    }
}
