/*
 * Maps each date-time field of a stamp to a cell of its font strip image, which is cut
 * horizontally into devideNum equal cells. getBitmapIndex turns a character position plus a
 * DateTimeProperties into a cell number. Digit fields use the digit value as the cell, and the
 * separators use cells 10 to 12 of the same 13 cells. ANH and ANM draw one hand image, rotated by
 * getAnalogClockAngle.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

public enum DateTimeFontFormat {
	
	YYYY(0,"yyyy",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			// Year 2024 gives {2,0,2,4}, so idx 3 picks cell 4.
			int[] array = get4DigitNumberArray(dateTime.year);
			return array[idx];
		}
	},
	MMM(1,"mmm",36) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			// Three cells per month name: month 3, idx 1 gives (3-1)*3+1 = 7, within 0..35.
			return (dateTime.month - 1)*3 + idx;
		}
	},
	MM(2,"mm",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			int[] array = get2DigitNumberArray(dateTime.month);
			return array[idx];
		}
	},
	DD(3,"dd",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			int[] array = get2DigitNumberArray(dateTime.day);
			return array[idx];
		}
	},
	HH24(4,"hh24",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			int[] array = get2DigitNumberArray(dateTime.hour);
			return array[idx];
		}
	},
	HH12(5,"hh12",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			// Splits the stored hour as it is, the same as HH24.
			int[] array = get2DigitNumberArray(dateTime.hour);
			return array[idx];
		}
	},
	MIN(6,"min",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			int[] array = get2DigitNumberArray(dateTime.min);
			return array[idx];
		}
	},
	A(7,"a",4) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			// AM uses cells 2 and 3; PM and NONE both use cells 0 and 1.
			if (dateTime.hourType == HourType.AM) {
				return idx + 2;
			} else {
				return idx + 0;
			}
		}
	},
	
	ANH(8,"anh",1) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			return 0;
		}
	},
	
	ANM(9,"anm",1) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			return 0;
		}
	},
	
	
	DOT(4,".",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			return 10;
		}
	},
	SLASH(5,"/",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			return 11;
		}
	},
	HYPHEN(6,"-",13) {
		@Override
		int getBitmapIndex(int idx, DateTimeProperties dateTime) {
			return 12;
		}
	};

	abstract int getBitmapIndex(int idx, DateTimeProperties dateTime);

	/**
	 * idx is not unique across constants (DOT shares 4 with HH24), and DateTimeStampMaker resolves
	 * formats by constant name, not by format.
	 */
	public int idx;
	public String format;
	public int devideNum;
	DateTimeFontFormat(int idx, String format, int devideNum) {
		this.idx = idx;
		this.format = format;
		this.devideNum = devideNum;
	}
	
	/**
	 * Each array element is one decimal digit only while 0 <= number <= 9999; 2-digit values work
	 * the same for 0..99, e.g. 5 gives {0,5}.
	 */
	int[] get4DigitNumberArray(int number) {
		int[] array = {number / 1000,
				number % 1000 / 100,
				number % 100 / 10,
				number % 10};
		return array;
	}
	
	int[] get2DigitNumberArray(int number) {
		return new int[] {number / 10,
				number % 10};
	}
	
	
	public boolean isAnalogClockType() {
		return (this == ANH ||  this == ANM);
	}
	
	public float getAnalogClockAngle(int hour, int min) {
		float angle = 0;
		if (this == ANH) {
			// 30 degrees per hour plus half a degree per minute: 3:30 gives 105; hour 15 gives
			// 465, which the maker reduces modulo 360 to 105.
			angle = 30 * hour + 0.5f * min;
		} else if (this == ANM) {
			angle = 6 * min;
		}
		return angle;
	}
}
