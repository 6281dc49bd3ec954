/*
 * Stand-in for the WWH platform's stream runtime, which is not to be had here. It hosts the
 * LocalJob/GlobalJob implementations the way that runtime does: each node's lines go to the local
 * job with the previous global result, the local results go to the global job, and the rounds go on
 * while the global result is not finished. Pairs given one after another are run in turn, each
 * starting from the last global result of the pair before it.
 */
package dell.emc.wwh.stubs;

import dell.emc.wwh.util.model.ComputationResult;
import dell.emc.wwh.util.model.GlobalJob;
import dell.emc.wwh.util.model.LocalJob;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class StreamRuntime {

    private static final String JOBS_PACKAGE = "dell.emc.wwh.library.wordCount.spark.stream.flink.";

    /**
     * Usage: {@code StreamRuntime <LocalJob> <GlobalJob> [<LocalJob> <GlobalJob> ...] -- <node file> [<node file> ...]}.
     * A job class without a package is taken from {@value #JOBS_PACKAGE}.
     */
    public static void main(String[] args) throws Exception {
        int split = Arrays.asList(args).indexOf("--");
        if (split < 2 || split % 2 != 0 || split == args.length - 1) {
            System.err.println("usage: StreamRuntime <LocalJob> <GlobalJob> [<LocalJob> <GlobalJob> ...] -- <node file>...");
            System.exit(2);
        }
        List<Path> nodes = new ArrayList<>();
        for (String file : Arrays.copyOfRange(args, split + 1, args.length)) {
            nodes.add(Paths.get(file));
        }
        run(Arrays.asList(args).subList(0, split), nodes, System.out);
    }

    /** Runs the pairs of job classes in turn over the nodes' files, printing each round; returns the last global result. */
    public static String run(List<String> jobClasses, List<Path> nodes, PrintStream out) throws Exception {
        String previous = null;
        for (int pair = 0; pair < jobClasses.size(); pair += 2) {
            LocalJob local = (LocalJob) instance(jobClasses.get(pair));
            GlobalJob global = (GlobalJob) instance(jobClasses.get(pair + 1));
            ComputationResult result;
            int step = 0;
            do {
                step++;
                List<String> localResults = new ArrayList<>();
                for (Path node : nodes) {
                    try (Stream<String> lines = Files.lines(node)) {
                        localResults.add(local.execute(lines, previous, step).getResult());
                    }
                }
                result = global.execute(localResults.stream(), previous, step);
                previous = result.getResult();
                out.println(jobClasses.get(pair + 1) + " round " + step + (result.isFinished() ? " (finished)" : "") + ":");
                out.println(previous);
            } while (!result.isFinished());
        }
        return previous;
    }

    private static Object instance(String name) throws ReflectiveOperationException {
        return Class.forName(name.contains(".") ? name : JOBS_PACKAGE + name).getDeclaredConstructor().newInstance();
    }
}
