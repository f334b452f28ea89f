package com.ibm.license.mgmt.pdf;

/**
 * Logging of the PDF generator. Messages go through an {@link ILoggingService}: informational
 * ones to standard output, errors to standard error.
 */
class LT {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final ILoggingService LOGGER = new ILoggingService() {

		@Override
		public ILoggingService getLoggingService() {
			return this;
		}

		@Override
		public void error(String s) {
			System.err.println("ERROR " + s);
		}

		@Override
		public void info(String s) {
			System.out.println("INFO " + s);
		}
	};

	static void info(String message) {
		LOGGER.getLoggingService().info(message);
	}

	static void error(String message) {
		LOGGER.getLoggingService().error(message);
	}

	static void enter(String className, String methodName) {
		info("Entering " + className + "." + methodName);
	}

	static void exit(String className, String methodName) {
		info("Exiting " + className + "." + methodName);
	}
}
