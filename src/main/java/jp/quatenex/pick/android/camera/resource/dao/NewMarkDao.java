package jp.quatenex.pick.android.camera.resource.dao;

import java.util.List;

import jp.quatenex.pick.android.camera.common.model.NewMarkType;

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
		public final NewMarkType type;

		public NewMarkInfo(long id, NewMarkType type) {
			this.id = id;
			this.type = type;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(other instanceof NewMarkInfo)) {
				return false;
			}
			NewMarkInfo o = (NewMarkInfo) other;
			// Ids are only unique within one type.
			return o.id == this.id && o.type == this.type;
		}

		@Override
		public int hashCode() {
			return (int) (id ^ (id >>> 32)) * 31 + (type == null ? 0 : type.hashCode());
		}
	}
}
