import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Runs Equinox and exits with the application's exit code (EclipseStarter.main forces
 * osgi.noShutdown=true, so the JVM would neither stop the framework nor exit).
 * Started by run.sh in java's source-file mode: java -cp org.eclipse.osgi.jar Launch.java ARGS
 */
public class Launch {
	public static void main(String[] args) throws Exception {
		Object result = EclipseStarter.run(args, null);
		System.exit(result instanceof Integer ? (Integer) result : 13);
	}
}
