/*
 * Maps a group number and a command number to a fixed sequence of CoordinateConverter steps, run
 * on the object converter.clone() returns, which is then returned. applyCommandFromTable reads a
 * parameter pair for the group and one for the command from commandTable and calls applyCommand.
 * applyCommand defaults some group pairs and routes to one applyGroupN method per group. Each
 * group method runs its group's inverse step where it has one, then further steps chosen by the
 * command, usually ending in a forward projection. Groups with no method give null, and commands
 * with no case give the copy with no step applied.
 */
package drawing.path;

public class PathCommandTable {

    /*
     * Each group method works on a copy of the converter: it first applies the group's own
     * steps and then the steps of the command. A parameter pair that is not positive is
     * replaced by a default before use.
     */

    private static CoordinateConverter applyGroup6(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        // Group 6 has no inverse step of its own, so each command's steps run directly on the
        // copy. Commands 1, 2 and 4 project without transformDatumInPlace, while 3, 5, 7, 8 and 10
        // run it first. Commands 0, 6 and 9 have no case and return the copy unchanged.
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                // Only commandLon is tested. When it is 0 or negative, both values are replaced, so
                // (-1, -1) becomes (127, 38). Commands 1 and 7 use this pair.
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.projectAltGrid();
                break;
            }
            case 3: {
                // Command 3 replaces a non-positive first value with the pair (129, 0). For
                // example, (-1, -1) becomes (129, 0) before projectUtm runs.
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                // transformDatumInPlace runs before projectUtm, so the projection receives the
                // transformed state. The same order holds in every group that runs both.
                clone.transformDatumInPlace();
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.projectGridCorrected();
                break;
            }
            // Command 5 ends after the datum step and runs no projection.
            case 5: {
                clone.transformDatumInPlace();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.transformDatumInPlace();
                // Example: group 6 to command 7 through the table runs transformDatumInPlace and
                // then projectLatLon(127, 38).
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.transformDatumInPlace();
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.transformDatumInPlace();
                clone.projectGridRounded();
                break;
            }
        }
        // Reached for every command, including 0, 6 and 9, which match no case, so this method
        // never returns null.
        return clone;
    }

    private static CoordinateConverter applyGroup4(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        // Group 4's inverse step is unprojectGridCorrected, run first in every case. Command 4 has
        // no case, so group 4 to command 4, like commands 0 and 9, returns the copy unchanged.
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                // Command 1 runs no datum step in this group, as in groups 1, 2 and 6.
                clone.unprojectGridCorrected();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectGridCorrected();
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                // Three steps in fixed order: undo group 4's grid, transform the datum, then
                // project with the command pair, which is (129, 0) when command 3 comes from the
                // table.
                clone.unprojectGridCorrected();
                clone.transformDatumInPlace();
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 5: {
                clone.unprojectGridCorrected();
                clone.transformDatumInPlace();
                break;
            }
            // Command 6 stops after the inverse step, leaving the copy in the state
            // unprojectGridCorrected produces.
            case 6: {
                clone.unprojectGridCorrected();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectGridCorrected();
                clone.transformDatumInPlace();
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.unprojectGridCorrected();
                clone.transformDatumInPlace();
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                // Example: group 4 to command 10 runs unprojectGridCorrected,
                // transformDatumInPlace, then projectGridRounded, with no parameter pair.
                clone.unprojectGridCorrected();
                clone.transformDatumInPlace();
                clone.projectGridRounded();
                break;
            }
        }
        return clone;
    }

    /**
     * Group N runs applyGroupN. Any other group returns null. Groups 1, 3, 4, 7 and 10 default a
     * non-positive groupLon as the group methods do for the command pair; groups 2, 5, 6 and 8 do
     * not.
     */
    private static CoordinateConverter applyCommand(CoordinateConverter converter, int group, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        // Each case applies its default to the local parameter copies and returns the group
        // method's result directly, so no case falls through to the next.
        switch (group) {
            case 1: {
                // Only groupLon is tested, and groupLat is overwritten together with it. These
                // defaults equal table row 1, and group 3's equal row 3.
                if (groupLon <= 0.0) {
                    groupLon = 127;
                    groupLat = 38;
                }
                return applyGroup1(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
            case 2: {
                // Group 2 passes only the command pair, because applyGroup2 takes no group values.
                return applyGroup2(converter, command, commandLon, commandLat);
            }
            case 3: {
                if (groupLon <= 0.0) {
                    groupLon = 129;
                    groupLat = 0;
                }
                return applyGroup3(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
            case 4: {
                // Group 4's table row is (-1, -1), so through applyCommandFromTable this default
                // always applies and applyGroup4 receives (127, 38).
                if (groupLon <= 0.0) {
                    groupLon = 127;
                    groupLat = 38;
                }
                return applyGroup4(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
            // Groups 5 and 6 forward the group pair unchanged, so their table row of (-1, -1)
            // reaches applyGroup5 and applyGroup6 as it is.
            case 5: {
                return applyGroup5(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
            case 6: {
                return applyGroup6(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
            case 7: {
                // Group 7's row (127, 38) is already positive, so through the table the pair
                // passes unchanged.
                if (groupLon <= 0.0) {
                    groupLon = 127;
                    groupLat = 38;
                }
                return applyGroup7(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
            case 8: {
                // Group 8 defaults only its first value, inline to 128. With its table row (-1,
                // -1), applyCommandFromTable hands applyGroup8 128 as the first group value.
                return applyGroup8(converter, command, groupLon <= 0.0 ? 128.0 : groupLon, groupLon, commandLon, commandLat);
            }
            case 10: {
                // Group 10's row is also (-1, -1), so through the table it reaches applyGroup10 as
                // (127, 38).
                if (groupLon <= 0.0) {
                    groupLon = 127;
                    groupLat = 38;
                }
                return applyGroup10(converter, command, groupLon, groupLat, commandLon, commandLat);
            }
        }
        // Reached for group 0, group 9 and any value outside 1 to 10, so callers of
        // applyCommandFromTable get null for groups 0 and 9.
        return null;
    }

    /**
     * In group 1, every command starts with unprojectWithMeridianOffset on the group pair, which
     * applyCommand has already defaulted. Commands 3, 5, 7, 8 and 10 then run transformDatumInPlace before their
     * projection. Command 6 stops after the unproject step. Command 1 has its own case, so group 1
     * to command 1 runs both steps.
     */
    private static CoordinateConverter applyGroup1(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        // Example through the table: group 1 to command 5 runs unprojectWithMeridianOffset(127,
        // 38) and then transformDatumInPlace, with no projection after it.
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.transformDatumInPlace();
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                // Command 4 goes straight to projectGridCorrected without transformDatumInPlace,
                // as in groups 2 and 6.
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.projectGridCorrected();
                break;
            }
            case 5: {
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.transformDatumInPlace();
                break;
            }
            case 6: {
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.transformDatumInPlace();
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                // Example: group 1 to command 8 runs unprojectWithMeridianOffset(127, 38),
                // transformDatumInPlace and projectOffsetGrid.
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.transformDatumInPlace();
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.unprojectWithMeridianOffset(groupLon, groupLat);
                clone.transformDatumInPlace();
                clone.projectGridRounded();
                break;
            }
        }
        return clone;
    }

    private static CoordinateConverter applyGroup2(CoordinateConverter converter, int command, double commandLon, double commandLat) {
        // Group 2's inverse step is unprojectOffsetGrid, run first in every case. Commands 1 and 4
        // then project directly, while 3, 5, 7, 8 and 10 run transformDatumInPlace first, and 6
        // stops after the inverse step. Command 2 has no case, so group 2 to command 2 returns the
        // copy unchanged.
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectOffsetGrid();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 3:{
                // As in every group method, the command 3 default is checked before any step runs,
                // so the defaulted pair is what projectUtm receives.
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                clone.unprojectOffsetGrid();
                clone.transformDatumInPlace();
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.unprojectOffsetGrid();
                clone.projectGridCorrected();
                break;
            }
            case 5: {
                clone.unprojectOffsetGrid();
                clone.transformDatumInPlace();
                break;
            }
            case 6: {
                clone.unprojectOffsetGrid();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectOffsetGrid();
                clone.transformDatumInPlace();
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.unprojectOffsetGrid();
                clone.transformDatumInPlace();
                // Group 2 to command 8 undoes and then reapplies the offset grid, with the datum
                // step between the two.
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.unprojectOffsetGrid();
                clone.transformDatumInPlace();
                clone.projectGridRounded();
                break;
            }
        }
        return clone;
    }

    /**
     * In group 8, every command starts with unprojectAltGrid. Commands 1, 2, 4, 5 and 6 then run
     * unprojectScaledGrid, and command 5 also runs transformDatumInPlace. Commands 3, 7, 8 and 10
     * project directly.
     */
    private static CoordinateConverter applyGroup8(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                // Example: group 8 to command 1 through the table runs unprojectAltGrid,
                // unprojectScaledGrid and projectWithMeridianOffset(127, 38).
                clone.unprojectAltGrid();
                clone.unprojectScaledGrid();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectAltGrid();
                clone.unprojectScaledGrid();
                // Group 8 to command 2 ends with projectAltGrid, the forward form of its first
                // step, after unprojectScaledGrid.
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                clone.unprojectAltGrid();
                // Command 3 skips unprojectScaledGrid here, so projectUtm acts on the state
                // unprojectAltGrid leaves.
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.unprojectAltGrid();
                clone.unprojectScaledGrid();
                clone.projectGridCorrected();
                break;
            }
            case 5: {
                clone.unprojectAltGrid();
                clone.unprojectScaledGrid();
                clone.transformDatumInPlace();
                break;
            }
            case 6: {
                clone.unprojectAltGrid();
                clone.unprojectScaledGrid();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectAltGrid();
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.unprojectAltGrid();
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.unprojectAltGrid();
                clone.projectGridRounded();
                break;
            }
        }
        return clone;
    }

    /**
     * In group 3, every command starts with unprojectUtm on the group pair.
     * applyCommand defaulted that pair to (129, 0) when its first value was not positive. Commands
     * 1, 2, 4 and 6 then run unprojectScaledGrid, while 3, 7, 8 and 10 project directly. Command 5
     * stops after the first step.
     */
    private static CoordinateConverter applyGroup3(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                // Example: group 3 to command 1 through the table runs unprojectUtm(129, 0),
                // unprojectScaledGrid, then projectWithMeridianOffset(127, 38).
                clone.unprojectUtm(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectUtm(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                clone.unprojectUtm(groupLon, groupLat);
                // Through the table, group 3 to command 3 runs unprojectUtm(129, 0) and then
                // projectUtm(129, 0), since both rows are (129, 0).
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.unprojectUtm(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.projectGridCorrected();
                break;
            }
            case 5: {
                clone.unprojectUtm(groupLon, groupLat);
                break;
            }
            case 6: {
                clone.unprojectUtm(groupLon, groupLat);
                clone.unprojectScaledGrid();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectUtm(groupLon, groupLat);
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.unprojectUtm(groupLon, groupLat);
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.unprojectUtm(groupLon, groupLat);
                clone.projectGridRounded();
                break;
            }
        }
        return clone;
    }

    /**
     * Group 5 runs no common first step. Commands 1, 2, 4 and 6 start with unprojectScaledGrid,
     * and 3, 7, 8 and 10 project directly. No case runs transformDatumInPlace.
     */
    private static CoordinateConverter applyGroup5(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectScaledGrid();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectScaledGrid();
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                // Example through the table: group 5 to command 3 gets (129, 0) and runs only
                // projectUtm(129, 0).
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.unprojectScaledGrid();
                clone.projectGridCorrected();
                break;
            }
            case 6: {
                clone.unprojectScaledGrid();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.projectGridRounded();
                break;
            }
        }
        // Also returned for commands 0, 5 and 9, which match no case.
        return clone;
    }

    /**
     * In group 10, every command starts with unprojectGridRounded. Commands 1, 2, 4, 5 and 6 then run
     * unprojectScaledGrid, and command 5 also runs transformDatumInPlace. Commands 3, 7 and 8
     * project directly. Command 10 has no case and returns the copy unchanged.
     */
    private static CoordinateConverter applyGroup10(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectGridRounded();
                clone.unprojectScaledGrid();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectGridRounded();
                clone.unprojectScaledGrid();
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                clone.unprojectGridRounded();
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.unprojectGridRounded();
                clone.unprojectScaledGrid();
                clone.projectGridCorrected();
                break;
            }
            case 5: {
                clone.unprojectGridRounded();
                clone.unprojectScaledGrid();
                // In this group, command 5 is the only one that runs transformDatumInPlace, and it
                // does so after both inverse steps.
                clone.transformDatumInPlace();
                break;
            }
            case 6: {
                clone.unprojectGridRounded();
                clone.unprojectScaledGrid();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectGridRounded();
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            // Example: group 10 to command 8 runs unprojectGridRounded, then projectOffsetGrid,
            // with no parameter pair.
            case 8: {
                clone.unprojectGridRounded();
                clone.projectOffsetGrid();
                break;
            }
        }
        return clone;
    }

    /**
     * In group 7, every command starts with unprojectLatLon on the group pair, which applyCommand
     * defaulted to (127, 38) if its first value was not positive. Commands 1, 2, 4, 5 and 6 then
     * run unprojectScaledGrid, command 5 also runs transformDatumInPlace, and 3, 7, 8 and 10
     * project directly.
     */
    private static CoordinateConverter applyGroup7(CoordinateConverter converter, int command, double groupLon, double groupLat, double commandLon, double commandLat) {
        CoordinateConverter clone = converter.clone();
        switch (command) {
            case 1: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectLatLon(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.projectWithMeridianOffset(commandLon, commandLat);
                break;
            }
            case 2: {
                clone.unprojectLatLon(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.projectAltGrid();
                break;
            }
            case 3: {
                if (commandLon <= 0.0) {
                    commandLon = 129.0;
                    commandLat = 0.0;
                }
                clone.unprojectLatLon(groupLon, groupLat);
                clone.projectUtm(commandLon, commandLat);
                break;
            }
            case 4: {
                clone.unprojectLatLon(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.projectGridCorrected();
                break;
            }
            case 5: {
                clone.unprojectLatLon(groupLon, groupLat);
                clone.unprojectScaledGrid();
                clone.transformDatumInPlace();
                break;
            }
            case 6: {
                clone.unprojectLatLon(groupLon, groupLat);
                clone.unprojectScaledGrid();
                break;
            }
            case 7: {
                if (commandLon <= 0.0) {
                    commandLon = 127.0;
                    commandLat = 38.0;
                }
                clone.unprojectLatLon(groupLon, groupLat);
                // Through the table, group 7 to command 7 runs unprojectLatLon(127, 38) and then
                // projectLatLon(127, 38), both from row 7.
                clone.projectLatLon(commandLon, commandLat);
                break;
            }
            case 8: {
                clone.unprojectLatLon(groupLon, groupLat);
                clone.projectOffsetGrid();
                break;
            }
            case 10: {
                clone.unprojectLatLon(groupLon, groupLat);
                clone.projectGridRounded();
                break;
            }
        }
        // Commands 0 and 9 match no case and return the copy with no step.
        return clone;
    }

    /**
     * This is the only public entry point. It reads the group row and the command row of
     * commandTable and passes all four values unchanged, leaving any defaulting to applyCommand
     * and the group methods. Groups 0 and 9 yield null.
     */
    public static CoordinateConverter applyCommandFromTable(CoordinateConverter converter, int group, int command) {
        // Both group and command must lie in 0 to 10, or the lookup throws
        // ArrayIndexOutOfBoundsException. The int values widen to double. Rows holding (-1, -1) or
        // (0, 0) count as not positive for the default checks. Example: group 7 with command 3
        // passes (127, 38) and (129, 0), so applyGroup7 runs unprojectLatLon(127, 38) and then
        // projectUtm(129, 0).
        return applyCommand(converter, group, command, commandTable[group][0], commandTable[group][1], commandTable[command][0], commandTable[command][1]);
    }

    // Parameter pair for each group and command index.
    private static final int[][] commandTable = new int[][]{
            new int[]{0, 0},
            new int[]{127, 38},
            new int[]{-1, -1},
            new int[]{129, 0},
            new int[]{-1, -1},
            new int[]{-1, -1},
            new int[]{-1, -1},
            new int[]{127, 38},
            new int[]{-1, -1},
            new int[]{0, 0},
            new int[]{-1, -1}
    };
}
