/*
 * A Kind implementation with no members; the Kind interface holds its shared instance.
 */
package app.util2;

class FirstKind implements Kind {


}
