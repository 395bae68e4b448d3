/*
 * Abstract base for records stored in a table. It inherits TableUtil's query helpers, and
 * subclasses must supply Add, Update, Delete and three permission checks.
 */
package calberia.cms.base;

import java.sql.SQLException;

public abstract class Table extends TableUtil {

	public Table() throws MessageException, SQLException {
		super();
	}

	public abstract void Add() throws SQLException, MessageException;

	public abstract void Update() throws SQLException, MessageException;

	public abstract void Delete(int id) throws SQLException, MessageException;

	public abstract boolean canAdd();

	public abstract boolean canDelete();

	public abstract boolean canUpdate();
}
