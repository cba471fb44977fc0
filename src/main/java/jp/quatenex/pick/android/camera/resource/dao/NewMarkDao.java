package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;

public interface NewMarkDao {

	/**
	 * 새 뉴마크를 추가합니다.
	 */
	public abstract void insert(List<NewMarkInfo> newMarkItems);

	/**
	 * 삭제합니다.
	 */
	public abstract void delete(List<NewMarkInfo> delList);

	/**
	 * 최신 뉴마크리스트를 가져옵니다.
	 */
	public abstract List<NewMarkInfo> getList();

	/**
	 * 전체를 삭제합니다.
	 */
	public abstract void delete();

	/**
	 * 뉴마크에 쓸 정보를 담습니다.
	 */
	static class NewMarkInfo {
		public final long id;

		public NewMarkInfo(long id) {
			this.id = id;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(other instanceof NewMarkInfo)) {
				return false;
			}
			NewMarkInfo o = (NewMarkInfo) other;
			// Equality depends only on id. hashCode is not overridden, so two equal instances can
			// still land in different hash buckets.
			return o.id == this.id;
		}
	}
}
