/*
 * Steps the two percentile executors one call at a time. Each global step gets a union of this
 * cluster's real local output and a hand-written table in the other cluster's columns. Under
 * precision 2 the values are multiplied by 100, so 5.5 becomes 550 and 8.75 becomes 875. Iteration
 * 1 compares the clusters' local percentiles, iteration 2 moves a bisection candidate, and
 * iteration 4 weighs the nearest points around the result. A finished global output passes through
 * later steps unchanged.
 */
package dell.emc.datascience.statistics.descriptive;

import static dell.emc.datascience.TestTables.rows;
import static dell.emc.datascience.TestTables.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import dell.emc.datascience.exceptions.InvalidGlobalParameterException;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.Test;

/**
 * The rules of the iterative executors, one iteration at a time, on the values 1.5 .. 10 of one cluster
 * (scaled by precision 2) and, where a global step needs both, the counts of 11 .. 15 on another.
 */
public class PercentileRulesTest {

    /**
     * Scaled by 100 these are 150 to 1000, and their local median at iteration 1 is 550.
     */
    private static Dataset<Row> values() {
        return table("value", "1.5", "2.25", "3", "4.75", "5.5", "6", "7.25", "8", "9.5", "10");
    }

    /**
     * Every global output read here has one row, so its first row holds the answer.
     */
    private static Object get(Dataset<Row> data, String column) {
        return data.first().getAs(column);
    }

    @Test
    public void firstIterationTerminatesWhenAllClustersAgree() throws Exception {
        // Both clusters report the same scaled percentile 550, so the global step can stop after
        // the first iteration.
        Dataset<Row> locals = table("percentile,count,percentileK", "550,10,50", "550,5,50");
        Dataset<Row> global = PercentileExecutor.execGlobal(locals, 1, 2);
        assertEquals(true, get(global, "terminateFirstIteration"));
        // Once that flag is set, the next local step and the next global step hand back the very
        // same Dataset object.
        assertSame(global, PercentileExecutor.execLocal(values(), "value", 50, 2, global, 2, -1));
        assertSame(global, PercentileExecutor.execGlobal(global, 2, 2));

        Dataset<Row> bounds = PrivacyPreservingPercentileExecutor.execGlobal(locals, 1, 2);
        // The privacy-preserving global step gives a count of 10 + 5 = 15, both bounds at 550, and
        // two true flags.
        assertEquals(List.of("15,550,550,true,true"), rows(bounds));
        assertSame(bounds, PrivacyPreservingPercentileExecutor.execLocal(values(), "value", 50, 2, bounds, null, 2, 1, -1));
    }

    @Test
    public void firstIterationStartsTheSearchBetweenTheLocalPercentiles() throws Exception {
        Dataset<Row> locals = PercentileExecutor.execLocal(values(), "value", 50, 1, null, 2, -1)
                .union(table("percentile,count,percentileK", "1300,5,50"));
        Dataset<Row> global = PercentileExecutor.execGlobal(locals, 1, 2);
        // The global row holds a total of 15 rows, the first candidate (550 + 1300) / 2 = 925, and
        // the search range 550 to 1300 spanned by the two local percentiles.
        assertEquals(List.of("15,925,false,1,50,550,1300"), rows(global));
    }

    @Test
    public void fewerRowsThanMinRecordsGiveAZeroPercentile() throws Exception {
        // minRecords 11 is more than the ten rows, so each executor gives one row of three zeros.
        assertEquals(List.of("0,0,0"), rows(PercentileExecutor.execLocal(values(), "value", 50, 1, null, 2, 11)));
        assertEquals(List.of("0,0,0"), rows(PrivacyPreservingPercentileExecutor.execLocal(values(), "value", 50, 1, null, null, 2, 1, 11)));
    }

    /** The local counts of both clusters around a candidate, as the second iteration's aggregator reads them. */
    private static Dataset<Row> counts(long candidate, long min, long max) throws Exception {
        // The values follow the header order used just below, with the candidate last.
        String global = "15,false,1,50," + min + "," + max + "," + candidate;
        Dataset<Row> self = PercentileExecutor.execLocal(values(), "value", 50, 2,
                table("globalCount,terminate,iteration,percentileK,minValue,maxValue,percentileCandidate", global), 2, -1);
        // The other cluster counts 0 values below the candidate and 5 above it.
        return self.union(table("globalCount,terminate,iteration,percentileK,minValue,maxValue,percentileCandidate,countBelow,countAbove",
                global + ",0,5"));
    }

    @Test
    public void bisectionMovesDownOrUpAndTerminatesOnThePercentile() throws Exception {
        // Eight of this cluster's values lie below 925 and two lie above it. With 8 of 15 below,
        // the range drops to 550..924 and the next candidate is (550 + 924) / 2 = 737.
        Dataset<Row> down = PercentileExecutor.execGlobal(counts(925, 550, 1300), 2, 2);
        assertEquals(List.of(550L, 924L, 737L), List.of(get(down, "minValue"), get(down, "maxValue"), get(down, "percentileCandidate")));
        // Seven values lie below 737 and three above it. The range rises to 738..924, and the next
        // candidate is (738 + 924) / 2 = 831.
        Dataset<Row> up = PercentileExecutor.execGlobal(counts(737, 550, 924), 2, 2);
        assertEquals(List.of(738L, 924L, 831L), List.of(get(up, "minValue"), get(up, "maxValue"), get(up, "percentileCandidate")));
        // A range of 800..801 leaves no room to move, so the step stops with 800 as the
        // percentile.
        Dataset<Row> done = PercentileExecutor.execGlobal(counts(800, 800, 801), 2, 2);
        assertEquals(List.of(true, 800L), List.of(get(done, "terminate"), get(done, "percentile")));
    }

    @Test
    public void lastIterationWeighsTheMidpointsBetweenNeighbouringNearestPoints() throws Exception {
        Dataset<Row> nearest = table("globalNearestPoints,countOfGlobalNearestPoints,halfCount,globalCount,percentileK",
                "800,3,2,15,50", "725,3,2,15,50", "950,3,2,15,50");
        // Local rows are made for the three points and for the midpoints between neighbours: (725
        // + 800) / 2 = 762.5, which becomes 763, and (800 + 950) / 2 = 875. Each row gives this
        // cluster's counts below and above; for 725 that is 6 below (150..600) and 3 above.
        Dataset<Row> self = PercentileExecutor.execLocal(values(), "value", 50, 4, nearest, 2, -1);
        assertEquals(List.of("6,3,725,15,50", "7,3,763,15,50", "7,2,800,15,50", "8,2,875,15,50", "8,1,950,15,50"), rows(self));
        Dataset<Row> other = table("lengthBelow,lengthAbove,Xi,globalCount,percentileK",
                "0,5,725,15,50", "0,5,763,15,50", "0,5,800,15,50", "0,5,875,15,50", "0,5,950,15,50");
        // With the other cluster's 0 below and 5 above, 875 has 8 values below it and 7 above, and
        // the global result is 875 / 100 = 8.75.
        assertEquals(List.of("8.75"), rows(PercentileExecutor.execGlobal(self.union(other), 4, 2)));
    }

    @Test
    public void privacyPreservingCountsWithinTheSecurityPointsOfAnEarlierRoundAreWidened() throws Exception {
        Dataset<Row> global = table("globalCount,terminate,iteration,percentileK,minValue,maxValue,percentileCandidate,loopNumber",
                "15,false,2,50,550,924,737,2");
        // An earlier round's candidate 925, with its counts of 8 below and 2 above.
        Dataset<Row> earlier = table("percentileCandidate,countBelow,countAbove", "925,8,2");
        Dataset<Row> widened = PrivacyPreservingPercentileExecutor.execLocal(values(), "value", 50, 2, global, earlier, 2, 1, -1);
        // With one security point, the exact counts at 737 come out empty. The bounds span this
        // round's 7 below and 3 above and the earlier round's 8 below and 2 above, so they read
        // 7..8 and 2..3, and 925 is named as the matched candidate.
        assertEquals(List.of(",,7,8,2,3,925"), rows(widened.select("countBelow", "countAbove", "lowerBoundBelow", "upperBoundBelow",
                "lowerBoundAbove", "upperBoundAbove", "matchedCandidate")));

        Dataset<Row> other = table("globalCount,terminate,iteration,percentileK,minValue,maxValue,percentileCandidate,loopNumber,"
                + "countBelow,countAbove,lowerBoundBelow,upperBoundBelow,lowerBoundAbove,upperBoundAbove,matchedCandidate",
                "15,false,2,50,550,924,737,2,0,5,0,0,5,5,737");
        Dataset<Row> bounds = PrivacyPreservingPercentileExecutor.execGlobal(widened.union(other), 2, 2);
        // The step stops with the two candidates unscaled as bounds: 737 becomes 7.37 and 925
        // becomes 9.25.
        assertEquals(List.of("true,7.37,9.25,3"), rows(bounds));
    }

    @Test
    public void varianceNeedsTheGlobalAverage() {
        // A local variance step without the global average dataset must refuse to run.
        InvalidGlobalParameterException e = assertThrows(InvalidGlobalParameterException.class,
                () -> VarianceExecutor.execLocal(values(), "value", 2, null, -1));
        assertEquals("Expected global average dataset from the previous iteration", e.getMessage());
    }
}
