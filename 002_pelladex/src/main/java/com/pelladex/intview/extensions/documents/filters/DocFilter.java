package com.pelladex.intview.extensions.documents.filters;

import com.pelladex.intview.enums.DocumentsSqlOperatorType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;

import java.util.Date;

/**
 * This container class has information about filters
 *
 */
public class DocFilter {

	/**
	 * Which fields matter depends on the type: text for name, description and attribute filters,
	 * date for the two date filters, attribute only for ATTRIBUTE_FILTER.
	 */
	public enum FilterType{DOC_NAME, DOC_DESCRIPTION, DOC_CREATION_DATE, DOC_MODIF_DATE, ATTRIBUTE_FILTER}; // Filter type
	private FilterType filterType=null; // Type of filter
	private Date filterDate= null; // Filter date value
	private String filterText= null; // Filter text value
	private DocumentsSqlOperatorType conditionType= null; // Logic match type
	private DocsAttribute docAttribute= null; // Associated attribute
	private String filterId= null; // Filter identifier

	/**
	 * Every field starts null; the editor sets only the fields that match the filter type, so
	 * readers must expect nulls in the rest.
	 */
	public DocFilter() {
		filterType=null;
		filterDate= null;
		filterText= null;
		docAttribute=null;
		conditionType=null;
		filterId= null;
	}

	/**
	 * @return the filterType
	 */
	public FilterType getFilterType() {
		return filterType;
	}

	/**
	 * @param filterType the filterType to set
	 */
	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	/**
	 * @return the filterDate
	 */
	public Date getFilterDate() {
		return filterDate;
	}

	/**
	 * @param filterDate the filterDate to set
	 */
	public void setFilterDate(Date filterDate) {
		this.filterDate = filterDate;
	}

	/**
	 * @return the filterText
	 */
	public String getFilterText() {
		return filterText;
	}

	/**
	 * @param filterText the filterText to set
	 */
	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}

	/**
	 * @return the docAttribute
	 */
	public DocsAttribute getDocAttribute() {
		return docAttribute;
	}

	/**
	 * @param docAttribute the docAttribute to set
	 */
	public void setDocAttribute(DocsAttribute docAttribute) {
		this.docAttribute = docAttribute;
	}

	/**
	 * @return the conditionType
	 */
	public DocumentsSqlOperatorType getConditionType() {
		return conditionType;
	}

	/**
	 * @param conditionType the conditionType to set
	 */
	public void setConditionType(DocumentsSqlOperatorType conditionType) {
		this.conditionType = conditionType;
	}

	/**
	 * @return the filterId
	 */
	public String getFilterId() {
		return filterId;
	}

	/**
	 * @param filterId the filterId to set
	 */
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
}
