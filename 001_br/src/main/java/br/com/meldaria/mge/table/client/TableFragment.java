package br.com.meldaria.mge.table.client;

/**
 * HTML of a block of rows and the index of its first row in the data set.
 */
public class TableFragment {

	private String output;

	private int datasetStartIndex;

	public TableFragment(String output, int datasetStartIndex) {
		this.output = output;
		this.datasetStartIndex = datasetStartIndex;
	}

	public String getOutput() {
		return output;
	}

	public int getDatasetStartIndex() {
		return datasetStartIndex;
	}
}
