/*
 * Works out which slice of a result list belongs to one page, with a 1-based page number and an
 * inclusive index range, and copies that slice into DataStoreResults.
 */
package kos.dc.server.service;

import java.util.List;
import java.util.function.Function;

import kos.dc.client.model.DataStoreResults;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Pager {

	protected static final int DEFAULT_PAGING_SIZE = 25;
	
	// --- Fields
	
	private int pageSize;
	private int page;
	private int fromIndex;
	private int toIndex;
	private boolean isPaged;
	private int resultSize;
	
	// --- Functions
	
	public static Pager create(int resultSize, int page, int pageSize) {
		// With 60 results and 25 per page, page 2 gives 25..49 and page 3 gives 50..59. A page
		// past the end is clamped to the last item, and 0 results give -1..-1.
		int from = ((page - 1) * pageSize);
		if (from > resultSize-1) from = resultSize-1;
		// toIndex is inclusive
		int to = from + pageSize - 1;
		if (to > resultSize-1) to = resultSize-1;
		
		Pager b = new Pager();
		b.pageSize = pageSize;
		b.page = page;
		b.fromIndex = from;
		b.toIndex = to;
		// True when items remain after this page: 25..49 of 60 is paged, 50..59 is not.
		b.isPaged = to < resultSize-1;
		b.resultSize = resultSize;
		
		return b;
	}

	public static Pager create(int resultSize, int page) {
		return create(resultSize, page, DEFAULT_PAGING_SIZE);
	}
	
	private Pager() {
		// ignore
	}
	
	// --- Getters
	
	
	public int getPageSize() {
		return pageSize;
	}

	public int getPage() {
		return page;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public int getToIndex() {
		return toIndex;
	}

	public boolean isPaged() {
		return isPaged;
	}

	public int getResultSize() {
		return resultSize;
	}

	// --- Functions
	
	public <T> DataStoreResults convertToResults(List<T> data, Function<T, Integer> idMapper, Function<T, String> titleMapper) {
		DataStoreResults res = new DataStoreResults();
		
		res.setPagination(this.isPaged());
		if (data.size() > 0) {
			// subList's end is exclusive, hence the +1. The list must hold at least resultSize
			// items, and the empty check avoids subList with the -1 indices.
			for (T t : data.subList(getFromIndex(), getToIndex() + 1)) {
				res.addResult(idMapper.apply(t), titleMapper.apply(t));
			}
		}
		return res;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
	
}
