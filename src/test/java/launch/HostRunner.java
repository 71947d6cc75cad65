package launch;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes in its sandbox, so javax.microedition.midlet.MIDlet
 * would extend the host JVM's plain android.app.Activity. This runner lets the sandbox load the
 * MIDlet package too, so the game's activity is a sandbox activity like any other.
 */
public class HostRunner extends RobolectricTestRunner {
	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new MidletConfiguration(super.createClassLoaderConfig(method));
	}

	static final class MidletConfiguration extends InstrumentationConfiguration {
		MidletConfiguration(InstrumentationConfiguration c) {
			super(get(c, "classNameTranslations"), get(c, "interceptedMethods"), get(c, "instrumentedPackages"),
					get(c, "instrumentedClasses"), get(c, "classesToNotAcquire"), get(c, "packagesToNotAcquire"),
					get(c, "classesToNotInstrument"), get(c, "packagesToNotInstrument"),
					get(c, "classesToNotInstrumentRegex"));
		}

		@Override
		public boolean shouldAcquire(String name) {
			return name.startsWith("javax.microedition.midlet.") || super.shouldAcquire(name);
		}

		@SuppressWarnings("unchecked")
		private static <T> T get(InstrumentationConfiguration c, String name) {
			try {
				Field f = InstrumentationConfiguration.class.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(c);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
