/*
 * A Kind implementation with no members; Constants holds one shared instance of it.
 */
package app.util2;

class FifthKind implements Kind {


}
