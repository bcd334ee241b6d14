/*
 * Turns raw key codes into the browser's action codes, with device-specific cases chosen by
 * BrowserCanvas.deviceMakerId and deviceModelId. Negative codes go through maker checks, then the
 * canvas game action, then common fallback codes; positive codes go to toActionCode directly or,
 * on maker 1, after its own checks. 999 means no mapping.
 */
package unnamed;

public final class KeyMapper {
	public final int mapKeyCode(int keyCode) {
		int gameAction = 0;
		// Negative codes are checked against maker-specific tables before any game action lookup.
		if (keyCode < 0) {
			if (BrowserCanvas.deviceMakerId == 3) {
				if (keyCode == -6) {
					return 1099;
				} else if (keyCode == -7) {
					return 1100;
				} else if (keyCode == -11 && BrowserCanvas.deviceModelId != 7) {
					return 1101;
				} else if (keyCode == -8) {
					return 1021;
				}
			} else if (BrowserCanvas.deviceMakerId == 5) {
				if (keyCode == -16) {
					// For maker 5, key -16 gives 1021 only while screenState is 210 or 215.
					if (BrowserCanvas.getInstance().screenState == 210 || BrowserCanvas.getInstance().screenState == 215) {
						return 1021;
					} else {
						return 1101;
					}
				} else if (keyCode == -101 && BrowserCanvas.getInstance().softRightLabel == Strings2.get(97)) {
					return 1099;
				}
			}
			try {
				// If getGameAction throws for an unknown code, gameAction stays 0 and the fallback
				// codes below are tried.
				gameAction = BrowserCanvas.getInstance().getGameAction(keyCode);
			} catch (IllegalArgumentException ex) {
			}
			// Fallbacks apply only with no game action or FIRE (8); maker 7 models 1 and 2 swap -6
			// and -7 compared with the generic mapping.
			if (gameAction == 0 || gameAction == 8) {
				if (BrowserCanvas.deviceMakerId == 7 && (BrowserCanvas.deviceModelId == 1 || BrowserCanvas.deviceModelId == 2)) {
					if (keyCode == -7) {
						return 1099;
					} else if (keyCode == -6) {
						return 1100;
					}
				}
				if (keyCode == -6 || keyCode == -21 || keyCode == -23 || keyCode == -99 || keyCode == -1) {
					return 1099;
				} else if (keyCode == -7 || keyCode == -22 || keyCode == -98 || keyCode == -4) {
					return 1100;
				} else if (keyCode == -8) {
					return 1021;
				}
			}
		} else if (BrowserCanvas.deviceMakerId == 1) {
			// Maker 1: digit, star and hash codes map first; then 21 and 23 give 1099 and 22 gives
			// 1100 when there is no game action.
			gameAction = BrowserCanvas.getInstance().getGameAction(keyCode);
			int actionCode;
			if ((actionCode = this.toActionCode(keyCode)) != 999) {
				return actionCode;
			}
			if (gameAction == 0) {
				if (keyCode == 21 || keyCode == 23) {
					return 1099;
				}
				if (keyCode == 22) {
					return 1100;
				}
			}
		} else {
			// Other makers pass positive codes on unchanged, so only digits, 42, 35 and 1, 2, 5,
			// 6, 8 map; anything else gives 999.
			gameAction = keyCode;
		}
		return this.toActionCode(gameAction);
	}
	
	/**
	 * Keys 48 to 57 (MIDP KEY_NUM0 to KEY_NUM9) give 1009 then 1000..1008, so '1' is 1000 and '0'
	 * is 1009; 42 and 35 (star, hash) give 1019 and 1020. Game actions UP 1, RIGHT 5, DOWN 6, LEFT
	 * 2 and FIRE 8 give 1032, 1031, 1033, 1030 and 1029.
	 */
	private int toActionCode(int code) {
		int action = 999;
		switch (code) {
		case 48:
			return 1009;
		case 49:
			return 1000;
		case 50:
			return 1001;
		case 51:
			return 1002;
		case 52:
			return 1003;
		case 53:
			return 1004;
		case 54:
			return 1005;
		case 55:
			return 1006;
		case 56:
			return 1007;
		case 57:
			return 1008;
		case 42:
			return 1019;
		case 35:
			return 1020;
		case 1:
			action = 1032;
			break;
		case 5:
			action = 1031;
			break;
		case 6:
			action = 1033;
			break;
		case 2:
			action = 1030;
			break;
		case 8:
			action = 1029;
			break;
		}
		return action;
	}
}
