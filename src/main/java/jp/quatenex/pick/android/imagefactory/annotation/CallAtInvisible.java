package jp.quatenex.pick.android.imagefactory.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * ImageView가 화면상에서 안보이게될때
 * 호출되는 메서드임을 표기함.
 */
@Target(ElementType.METHOD)
public @interface CallAtInvisible {
}
