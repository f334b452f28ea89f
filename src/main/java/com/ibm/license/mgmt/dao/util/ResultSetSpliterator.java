/*
 * Turns a ResultSet into a lazily advancing spliterator for streams. Each row is mapped by the
 * given function, and the result set and any extra resources are closed once the rows run out or
 * an SQLException occurs.
 */
package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.util.logging.LT;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Spliterators;
import java.util.function.Consumer;

public class ResultSetSpliterator<T> extends Spliterators.AbstractSpliterator<T> {

	private ThrowingFunction<ResultSet, T, SQLException> VOMapper;

	private ResultSet rs;

	private AutoCloseable[] resourcesToClose;

	private boolean closed;

	public ResultSetSpliterator(ResultSet rs, ThrowingFunction<ResultSet, T, SQLException> VOMapper,
			AutoCloseable... resourcesToClose) {
		// The spliterator reports an unknown size and no characteristics.
		super(Long.MAX_VALUE, 0);
		this.rs = rs;
		this.VOMapper = VOMapper;
		this.resourcesToClose = resourcesToClose;
	}

	@Override
	public boolean tryAdvance(Consumer<? super T> action) {

		if (closed) {
			return false;
		}

		// An SQLException thrown by next() or by the mapper ends the iteration quietly, after
		// logging and cleanup.
		try {
			if (rs.next()) {
				action.accept(VOMapper.apply(rs));
				return true;
			} else {
				close();
				return false;
			}

		} catch (SQLException e) {
			LT.error("ResultSetSpliterator: " + e.getLocalizedMessage());
			close();
			return false;
		}
	}

	public void close() {

		// A second call does nothing. Each resource is closed on its own, so one failure does not
		// stop the others from closing.
		if (closed) {
			return;
		}

		try {
			if (rs != null) {
				if (!rs.isClosed()) {
					rs.close();
				}
			}
		} catch (SQLException e) {
			LT.error("Couldn't close result set in spliterator");
			LT.error(e.getLocalizedMessage());
		}

		for (AutoCloseable toClose : resourcesToClose) {
			try {
				toClose.close();
			} catch (Exception e) {
				LT.error("Couldn't close closable resource in spliterator");
				LT.error(e.getLocalizedMessage());
			}
		}

		closed = true;

	}

	@FunctionalInterface
	public interface ThrowingFunction<T, U, E extends Exception> {
		U apply(T t) throws E;
	}

}
