/*
 * Holds one parsed log entry, filled field by field by ErrorsLogAnalyzer's block parsers and read
 * back by getInTextFormat. Every field starts null except stackElements, an empty list the parser
 * appends to directly.
 */
package com.gartetec.tools.stacktrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogEntry
{
  /**
   * Stays null when the header timestamp could not be parsed, which makes the entry invalid.
   */
  private Date timeStamp;
  private String message;
  private String fridgeFormat;
  private String sourceFrDll;
  private String fridgeDLL;
  private String productId;
  private String licenseData;
  private String licenseNumber;
  private String licenseIndex;
  private String productVersion;
  private String productBuild;
  private String windowsVersion;
  private String database;
  private String buildDate;
  private String oldSpaceTotal;
  private String oldSpaceFree;
  private String apmInfo;
  /**
   * The parser adds elements directly through getStackElements, in input order; the setter
   * replaces the list reference.
   */
  private List<StackElement> stackElements = new ArrayList<StackElement>();

  public String getDatabase() {
    return this.database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getFridgeDLL() {
    return this.fridgeDLL;
  }

  public void setFridgeDLL(String fridgeDLL) {
    this.fridgeDLL = fridgeDLL;
  }

  public String getFridgeFormat() {
    return this.fridgeFormat;
  }

  public void setFridgeFormat(String fridgeFormat) {
    this.fridgeFormat = fridgeFormat;
  }

  public String getLicenseData() {
    return this.licenseData;
  }

  public void setLicenseData(String licenseData) {
    this.licenseData = licenseData;
  }

  public String getLicenseIndex() {
    return this.licenseIndex;
  }

  public void setLicenseIndex(String licenseIndex) {
    this.licenseIndex = licenseIndex;
  }

  public String getLicenseNumber() {
    return this.licenseNumber;
  }

  public void setLicenseNumber(String licenseNumber) {
    this.licenseNumber = licenseNumber;
  }

  public String getMessage() {
    return this.message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getProductBuild() {
    return this.productBuild;
  }

  public void setProductBuild(String productBuild) {
    this.productBuild = productBuild;
  }

  public String getProductId() {
    return this.productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getProductVersion() {
    return this.productVersion;
  }

  public void setProductVersion(String productVersion) {
    this.productVersion = productVersion;
  }

  public String getSourceFrDll() {
    return this.sourceFrDll;
  }

  public void setSourceFrDll(String sourceFrDll) {
    this.sourceFrDll = sourceFrDll;
  }

  /**
   * Returns the live list, so additions made through it change this entry.
   */
  public List<StackElement> getStackElements() {
    return this.stackElements;
  }

  public void setStackElements(List<StackElement> stackElements) {
    this.stackElements = stackElements;
  }

  public Date getTimeStamp() {
    return this.timeStamp;
  }

  public void setTimeStamp(Date timeStamp) {
    this.timeStamp = timeStamp;
  }

  public String getWindowsVersion() {
    return this.windowsVersion;
  }

  public void setWindowsVersion(String windowsVersion) {
    this.windowsVersion = windowsVersion;
  }

  public String getBuildDate()
  {
    return this.buildDate;
  }

  public void setBuildDate(String buildDate)
  {
    this.buildDate = buildDate;
  }

  public String getOldSpaceTotal() {
    return this.oldSpaceTotal;
  }

  public void setOldSpaceTotal(String oldSpaceTotal) {
    this.oldSpaceTotal = oldSpaceTotal;
  }

  public String getOldSpaceFree() {
    return this.oldSpaceFree;
  }

  public void setOldSpaceFree(String oldSpaceFree) {
    this.oldSpaceFree = oldSpaceFree;
  }

  /**
   * Returns true at the first JavaStackElement found; an empty list gives false.
   */
  public boolean hasJavaStackTrace() {
    for (StackElement element : this.stackElements) {
      if (element instanceof JavaStackElement) {
        return true;
      }
    }
    return false;
  }

  public String getApmInfo() {
    return this.apmInfo;
  }

  public void setApmInfo(String apmInfo) {
    this.apmInfo = apmInfo;
  }

  @Override
  public String toString() {
    // Fields that are null print as "null".
    return this.timeStamp + ": " + this.message;
  }

  /**
   * Requires a parsed header, meaning both message and timestamp, plus a FridgeFormat from the
   * version block. Other fields may be null, and getInTextFormat prints those as "null".
   */
  public boolean isValid() {
    return (getMessage() != null) && (getTimeStamp() != null) && (getFridgeFormat() != null);
  }
}
