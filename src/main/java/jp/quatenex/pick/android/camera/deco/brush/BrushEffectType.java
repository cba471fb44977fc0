/*
 * Configures up to three Paint objects for each brush style: a main paint, a deco paint and a sub
 * paint, built from a BrushEffectInfo's colours and its first pattern id. applyBrushEffect sets
 * colours, shaders, shadow layers or dash effects. For several layered styles it also calls
 * applyBrushThickness, which derives stroke widths, blur and dash lengths from the main paint's
 * current stroke width, so that width must be set before either call. After applyBrushEffect, a
 * constant's useDecoPaint and useSubPaint flags show which extra paints the style uses. Each enum
 * constant is a single shared instance, so these flags hold whatever the last call on that
 * constant left.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;

public enum BrushEffectType {
    /**
     * A plain colour stroke: only the main paint's colour is set, and no width or extra paint is
     * touched.
     */
    DEFAULT(0) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(b.innerColor);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
        }
    },
    /**
     * Here it does the same as DEFAULT: it sets only the main colour.
     */
    SEE_THROUGH(1) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(b.innerColor);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
        }
    },
    BORDER(2) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            // A zero innerColor makes both paints transparent. Otherwise the main paint becomes
            // white at a wider width and the deco paint carries innerColor at the original width,
            // so the white stroke extends beyond the coloured one.
            if(b.innerColor == 0) {
                p.setColor(b.innerColor);
                tP.setColor(b.innerColor);
            } else {
                p.setColor(Color.WHITE);
                tP.setColor(b.innerColor);
                applyBrushThickness(p, tP, sP);
                useDecoPaint = true;
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // The width is truncated to an int first. For example, 10.7 becomes 10, so the main
            // paint gets 14.4 and the deco paint 10. The main width is scaled from its current
            // value, so each further call widens it again.
            int originThickness = (int)(paint.getStrokeWidth());
            paint.setStrokeWidth((float)(originThickness * 1.44));
            decoPaint.setStrokeWidth(originThickness);
        }
    },
    SHADOW(3) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(b.innerColor);
            // A zero colour clears any shadow with a radius-0 layer. Otherwise applyBrushThickness
            // adds a black shadow.
            if(b.innerColor == 0) {
                p.setShadowLayer(0, 0, 0, b.innerColor);
            } else {
                applyBrushThickness(p, tP, sP);
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // The shadow radius is 0.55 of the stroke width with no offset. For example, width 10
            // gives a black shadow of radius 5.5 centred on the stroke.
            paint.setShadowLayer((float)(paint.getStrokeWidth() * 0.55), 0, 0, Color.BLACK);
        }
    },
    NEON(4) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(b.innerColor);
            // The core stroke is innerColor, and the glow is a shadow layer in outerColor with
            // radius 0.55 times the width (width 10 gives 5.5). Only innerColor decides whether
            // the glow is cleared, so a zero outerColor still adds a transparent shadow layer.
            if(b.innerColor == 0) {
                p.setShadowLayer(0, 0, 0, b.innerColor);
            } else {
                p.setShadowLayer((float)(p.getStrokeWidth() * 0.55), 0, 0, b.outerColor);
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
        }
    },
    INNER(5) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(b.outerColor);
            tP.setColor(b.innerColor);
            // The main paint carries outerColor and the deco paint carries innerColor with a blur.
            // Only when both colours are 0 is the blur removed and the deco paint turned off.
            if(b.innerColor == 0 && b.outerColor == 0) {
                tP.setMaskFilter(null);
                useDecoPaint = false;
            } else {
                applyBrushThickness(p, tP, sP);
                useDecoPaint = true;
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // The deco width is 0.55 of the main width, and the blur radius is half of the
            // remaining margin. For example, width 10 gives deco width 5.5 and blur (10 - 5.5) / 2
            // = 2.25. The main paint's width is not changed.
            float base = (float)(paint.getStrokeWidth() * 0.55);
            float blurM = (paint.getStrokeWidth() - base) / 2.0f;
            decoPaint.setStrokeWidth(base);
            BlurMaskFilter bm = new BlurMaskFilter(blurM, BlurMaskFilter.Blur.NORMAL);
            decoPaint.setMaskFilter(bm);
        }
    },
    IN_OUT(6) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            // There are three layers: outerColor on the main paint, midColor on the deco paint and
            // innerColor on the sub paint. Only when all three colours are 0 are both extra paints
            // turned off and the sub paint's blur dropped.
            p.setColor(b.outerColor);
            tP.setColor(b.midColor);
            sP.setColor(b.innerColor);
            if(b.innerColor == 0 && b.midColor == 0 && b.outerColor == 0) {
                sP.setMaskFilter(null);
                useDecoPaint = false;
                useSubPaint = false;
            } else {
                applyBrushThickness(p, tP, sP);
                useDecoPaint = true;
                useSubPaint = true;
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // base is read before the main width is widened, so every value comes from the
            // original width. For example, width 10 gives main 12.2, deco 10, sub 5.5 and a sub
            // blur radius of 2.25.
            float base = paint.getStrokeWidth();
            float subBase = (float)(base * 0.55);
            float blurM = (base - subBase) / 2.0f;
            paint.setStrokeWidth((float)(base * 1.22));
            decoPaint.setStrokeWidth(base);
            subPaint.setStrokeWidth(subBase);
            BlurMaskFilter bm = new BlurMaskFilter(blurM, BlurMaskFilter.Blur.NORMAL);
            subPaint.setMaskFilter(bm);
        }
    },
    DASHED_LINE(7) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(b.innerColor);
            // A zero colour removes the dash effect. Otherwise the main paint itself becomes
            // dashed.
            if(b.innerColor == 0) {
                p.setPathEffect(null);
            } else {
                applyBrushThickness(p, tP, sP);
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            float currThickness = paint.getStrokeWidth();
            // The dash and the gap both equal 1.5 times the width, truncated to an int. For
            // example, width 10 gives 15 on and 15 off, with a phase of 2.
            int base = (int) (currThickness * 3 / 2);
            DashPathEffect dE = new DashPathEffect(new float[]{base, base, base, base}, 2);
            paint.setPathEffect(dE);
        }
    },
    DASH(8) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            // A solid outerColor goes on the main paint and a dashed innerColor on the deco paint.
            // Only when both are 0 is the dash removed and the deco paint turned off.
            p.setColor(b.outerColor);
            tP.setColor(b.innerColor);
            if(b.innerColor == 0 && b.outerColor == 0) {
                tP.setPathEffect(null);
                useDecoPaint = false;
            } else {
                applyBrushThickness(p, tP, sP);
                useDecoPaint = true;
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // The dash length is half the main width, truncated. For example, width 10 gives
            // dashes 5 on and 5 off, and a deco width of 10 × 0.27 = 2.7.
            int base = (int) (paint.getStrokeWidth() / 2);
            DashPathEffect dE = new DashPathEffect(new float[]{base, base, base, base}, 2);
            decoPaint.setPathEffect(dE);
            // dashed line thickness
            decoPaint.setStrokeWidth((float)(paint.getStrokeWidth() * 0.27));
        }
    },
    /**
     * PATTERN, PIN_DOT, POLKA_DOT and GLITTER only tile the first pattern bitmap onto the main
     * paint. They set no colour, no width and no flag.
     */
    PATTERN(9) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            setPattern(context, p, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
        }
    },
    PIN_DOT(10) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            setPattern(context, p, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //do nothing
        }

    },
    POLKA_DOT(11) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            setPattern(context, p, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //do nothing
        }
    },
    GLITTER(12) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            setPattern(context, p, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //nothing to do
        }
    },
    ROLLING_HEART(13) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            // The main stroke is fully transparent, so the path itself leaves no visible line. The
            // other three rolling styles do the same.
            p.setColor(Color.TRANSPARENT);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //nothing to do
        }
    },
    ROLLING_START(14) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(Color.TRANSPARENT);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //nothing to do
        }
    },
    ROLLING_NOTE(15) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(Color.TRANSPARENT);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //nothing to do
        }

    },
    ROLLING_STEP(16) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            p.setColor(Color.TRANSPARENT);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            //nothing to do
        }
    },
    BEAM(17) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            // Works like NEON with a wider glow: the radius is 0.9 times the width in outerColor
            // (width 10 gives 9).
            p.setColor(b.innerColor);
            if(b.innerColor == 0) {
                p.setShadowLayer(0, 0, 0, b.innerColor);
            } else {
                p.setShadowLayer((float) (p.getStrokeWidth() * 0.9), 0, 0, b.outerColor);
            }
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
        }
    },
    LEOPARD(18) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            // Puts a solid outerColor on the main paint and the tiled pattern on the deco paint.
            // Widths change only through applyBrushThickness, which this method does not call.
            // GIRAFFE and ZEBRA behave the same.
            setPatternAndOutColor(context, p, tP, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // The main paint becomes 1.22 times the width and the deco paint keeps the original
            // width, so the outerColor stroke is wider than the patterned one. For example, width
            // 10 gives 12.2 and 10.
            float originThickness = paint.getStrokeWidth();
            paint.setStrokeWidth((float)(originThickness * 1.22));
            decoPaint.setStrokeWidth(originThickness);
        }
    },
    GIRAFFE(19) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            setPatternAndOutColor(context, p, tP, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            // The same widths as LEOPARD: 1.22 times for the main paint and the original width for
            // the deco paint.
            float originThickness = paint.getStrokeWidth();
            paint.setStrokeWidth((float)(originThickness * 1.22));
            decoPaint.setStrokeWidth(originThickness);
        }
    },
    ZEBRA(20) {
        @Override
        public void applyBrushEffect(Paint p, Paint tP, Paint sP, Context context, BrushEffectInfo b) {
            setPatternAndOutColor(context, p, tP, b);
        }

        @Override
        public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint) {
            float originThickness = paint.getStrokeWidth();
            paint.setStrokeWidth((float)(originThickness * 1.22));
            decoPaint.setStrokeWidth(originThickness);
        }
    };

    /**
     * Written by the layered styles and by setPatternAndOutColor. Styles that never write them
     * keep their earlier value, which is false at first.
     */
    public boolean useDecoPaint = false;
    public boolean useSubPaint = false;
    /**
     * Set from the constructor argument, which for every constant equals its declaration position,
     * 0 to 20.
     */
    int tabIdx = 0;

    BrushEffectType (int idx) {
        this.tabIdx = idx;
    }

    // Child class method must be implemented
    public abstract void applyBrushEffect(Paint paint, Paint tP, Paint sP, Context context, BrushEffectInfo brushEffectOption);
    public abstract void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint);

    // For outColor and pattern
    void setPatternAndOutColor(Context context, Paint p, Paint tP, BrushEffectInfo brushEffectOption) {
        // useDecoPaint follows whether the deco paint ends up with a shader. A zero first pattern
        // id clears the shader and turns the deco paint off. A failed decode leaves any earlier
        // shader, and so the flag, as it was.
        p.setColor(brushEffectOption.outerColor);
        setPattern(context, tP, brushEffectOption);
        if(tP.getShader() == null) {
            useDecoPaint = false;
        } else {
            useDecoPaint = true;
        }
    }

    // For pattern
    void setPattern(Context context, Paint p, BrushEffectInfo brushEffectOption) {
        // Only slot 0 is used. Id 0 clears the shader. Otherwise the resource is decoded again on
        // each call and tiled with REPEAT on both axes. If decoding returns null, the paint's
        // existing shader stays.
        if(brushEffectOption.patternImgId[0] == 0) {
            p.setShader(null);
        }
        else {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), brushEffectOption.patternImgId[0], null);
            if(bitmap != null) {
                BitmapShader shader = new BitmapShader(
                        bitmap,
                        Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT);
                p.setShader(shader);
            }
        }
    }

    /**
     * The bitmap groups nest. LEOPARD, GIRAFFE and ZEBRA are pattern-and-paint types. Adding
     * PATTERN, PIN_DOT and POLKA_DOT gives the pattern types. Adding GLITTER gives every bitmap
     * type.
     */
    public boolean isBitmapEffectType() {
        return isBitmapPatternEffectType() || this == GLITTER;
    }

    public boolean isBitmapPatternEffectType() {
        return this == PATTERN || this == PIN_DOT || this == POLKA_DOT || isBitmapPatternAndPaintType();
    }

    public boolean isBitmapPatternAndPaintType() {
        return this == LEOPARD || this == GIRAFFE || this == ZEBRA;
    }

    /**
     * The four styles whose applyBrushEffect makes the main stroke transparent.
     */
    public boolean isRollingEffectType() {
        return this == ROLLING_HEART || this == ROLLING_START || this == ROLLING_NOTE || this == ROLLING_STEP;
    }
}
