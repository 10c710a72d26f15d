/*
 * Lets ORMLite store a non-primitive field as a JSON string in a long-text column. On write,
 * objects go through LongRangeGsonUtil to JSON. On read, they are rebuilt from the stored text
 * using the field's declared generic type. Gson failures in either direction surface as
 * SQLException. Default values, use as an id and comparisons are switched off.
 */
package com.oblato.mytruck.longrangeservice.models;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.oblato.mytruck.longrangeservice.LongRangeGsonUtil;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class JsonPersister extends BaseDataType {
  /**
   * ORMLite obtains a persister through its static getSingleton, so this shared instance uses
   * LongRangeGsonUtil's own instance.
   */
  private static final JsonPersister singleTon = new JsonPersister(null);
  private final LongRangeGsonUtil mGsonUtil;

  public JsonPersister(LongRangeGsonUtil gsonUtil) {
    super(SqlType.LONG_STRING, new Class<?>[0]);
    if (gsonUtil != null) {
      mGsonUtil = gsonUtil;
    } else {
      mGsonUtil = LongRangeGsonUtil.getInstance();
    }
  }

  public static JsonPersister getSingleton() {
    return singleTon;
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    // JSON fields can't declare a default-value string; any field that does fails here.
    throw new SQLException("Default values for json serializable types are not supported");
  }

  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
    return results.getString(columnPos);
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
    try {
      String json = (String) sqlArg;
      // Uses the generic type rather than the raw class, so a field declared as List<Door> comes
      // back with Door elements instead of Gson's default maps.
      return mGsonUtil.fromJson(json, fieldType.getField().getGenericType());
    }
    catch (Exception e) {
      throw SqlExceptionUtil.create("Gson could not deserialize json: " + sqlArg, e);
    }
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object obj) throws SQLException {
    try {
      return mGsonUtil.toJson(obj);
    }
    catch (Exception e) {
      throw SqlExceptionUtil.create("Gson could not serialize object: " + obj, e);
    }
  }

  @Override
  public boolean isValidForField(Field field) {
    // make sure it is an object
    if (!field.getType().isPrimitive()) {
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public Object resultStringToJava(FieldType fieldType, String stringValue, int columnPos) throws SQLException {
    throw new SQLException("Blablabla");
  }

  @Override
  public Class<?> getPrimaryClass() {
    return Object.class;
  }

  @Override
  public boolean isAppropriateId() {
    return false;
  }

  @Override
  public boolean isComparable() {
    return false;
  }
}
