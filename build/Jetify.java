/*
 * Command-line tool that runs the Jetifier processor with its default config over each .jar
 * directly inside the directory named by the first argument. Each rewritten copy is written under
 * the same file name into the directory named by the second argument, which is created first if
 * needed. Each jar is transformed in its own call.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        // allowAmbiguousPackages, stripSignatures, dataBindingVersion
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        File[] jars = in.listFiles((d, n) -> n.endsWith(".jar"));
        // listFiles gives null when the input path is not a readable directory, and then nothing
        // is written.
        if (jars == null) return;
        for (File jar : jars) {
            File target = new File(out, jar.getName());
            processor.transform(Collections.singleton(new FileMapping(jar, target)), false);
            System.out.println("jetified " + jar.getName());
        }
    }
}
