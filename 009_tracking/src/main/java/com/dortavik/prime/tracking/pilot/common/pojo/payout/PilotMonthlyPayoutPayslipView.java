/*
 * Carries one pilot's monthly payslip figures for rendering as a PDF, with the file name, uid and
 * HTML resource path stored in PdfView. Code in other packages reaches the package-private
 * constructor through the generated public builder. The constructor passes newFileName, uid and
 * htmlResourcePath to the base constructor and assigns every other argument to its field
 * unchanged. Accessors are written out by hand, and no value is checked, so any total may be null.
 */
package com.dortavik.prime.tracking.pilot.common.pojo.payout;

import lombok.Builder;

public class PilotMonthlyPayoutPayslipView extends PdfView {

  private String pilotName;
  private String pilotCode;
  private String month;
  private String panNumber;
  private String dateOfJoining;
  private String relationship;
  /**
   * Stored and returned as one string; no per-duty rows are kept on this object.
   */
  private String tableData;
  /**
   * The five totals are boxed Integers stored as given, with no check that the net total agrees
   * with the other four.
   */
  private Integer totalServiceFee;
  private Integer totalContributionInsurance;
  private Integer totalCashAdvance;
  private Integer totalDeficiencies;
  private Integer totalNetServiceFee;
  /**
   * Set independently of totalNetServiceFee; nothing here derives one from the other.
   */
  private String totalNetServiceFeeInWords;
  private String logoImgPath;

  /**
   * Lombok generates a static builder() whose methods take these parameter names, so callers set
   * the base file name with newFileName rather than fileName.
   */
  @Builder
  PilotMonthlyPayoutPayslipView(String pilotName, String pilotCode, String month, String panNumber,
      String dateOfJoining, String relationship, String tableData, Integer totalServiceFee,
      Integer totalContributionInsurance, Integer totalCashAdvance, Integer totalDeficiencies,
      Integer totalNetServiceFee, String totalNetServiceFeeInWords, String logoImgPath,
      Long uid, String htmlResourcePath, String newFileName) {

    // This call must be the first statement, and its arguments follow PdfView's fileName, uid,
    // htmlResourcePath order.
    super(newFileName, uid, htmlResourcePath);

    this.pilotName = pilotName;
    this.pilotCode = pilotCode;
    this.month = month;
    this.panNumber = panNumber;
    this.dateOfJoining = dateOfJoining;
    this.relationship = relationship;
    this.tableData = tableData;
    this.totalServiceFee = totalServiceFee;
    this.totalContributionInsurance = totalContributionInsurance;
    this.totalCashAdvance = totalCashAdvance;
    this.totalDeficiencies = totalDeficiencies;
    this.totalNetServiceFee = totalNetServiceFee;
    this.totalNetServiceFeeInWords = totalNetServiceFeeInWords;
    this.logoImgPath = logoImgPath;
  }

  /**
   * Each getter returns the field as stored, with no default, so any value that was never set
   * comes back null.
   */
  public String getPilotName() {
    return pilotName;
  }

  public String getPilotCode() {
    return pilotCode;
  }

  public String getMonth() {
    return month;
  }

  public String getPanNumber() {
    return panNumber;
  }

  public String getDateOfJoining() {
    return dateOfJoining;
  }

  public String getRelationship() {
    return relationship;
  }

  public String getTableData() {
    return tableData;
  }

  public Integer getTotalServiceFee() {
    return totalServiceFee;
  }

  public Integer getTotalContributionInsurance() {
    return totalContributionInsurance;
  }

  public Integer getTotalCashAdvance() {
    return totalCashAdvance;
  }

  public Integer getTotalDeficiencies() {
    return totalDeficiencies;
  }

  public Integer getTotalNetServiceFee() {
    return totalNetServiceFee;
  }

  public String getTotalNetServiceFeeInWords() {
    return totalNetServiceFeeInWords;
  }

  public String getLogoImgPath() {
    return logoImgPath;
  }

  /**
   * Setters replace a field after construction and accept null; the inherited base fields are
   * changed through PdfView's own setters.
   */
  public void setPilotName(final String pilotName) {
    this.pilotName = pilotName;
  }

  public void setPilotCode(final String pilotCode) {
    this.pilotCode = pilotCode;
  }

  public void setMonth(final String month) {
    this.month = month;
  }

  public void setPanNumber(final String panNumber) {
    this.panNumber = panNumber;
  }

  public void setDateOfJoining(final String dateOfJoining) {
    this.dateOfJoining = dateOfJoining;
  }

  public void setRelationship(final String relationship) {
    this.relationship = relationship;
  }

  public void setTableData(final String tableData) {
    this.tableData = tableData;
  }

  public void setTotalServiceFee(final Integer totalServiceFee) {
    this.totalServiceFee = totalServiceFee;
  }

  public void setTotalContributionInsurance(final Integer totalContributionInsurance) {
    this.totalContributionInsurance = totalContributionInsurance;
  }

  public void setTotalCashAdvance(final Integer totalCashAdvance) {
    this.totalCashAdvance = totalCashAdvance;
  }

  public void setTotalDeficiencies(final Integer totalDeficiencies) {
    this.totalDeficiencies = totalDeficiencies;
  }

  public void setTotalNetServiceFee(final Integer totalNetServiceFee) {
    this.totalNetServiceFee = totalNetServiceFee;
  }

  public void setTotalNetServiceFeeInWords(final String totalNetServiceFeeInWords) {
    this.totalNetServiceFeeInWords = totalNetServiceFeeInWords;
  }

  public void setLogoImgPath(final String logoImgPath) {
    this.logoImgPath = logoImgPath;
  }
}
