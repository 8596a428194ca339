package app.util2;

/**
 * Empty marker type behind Kind.thirdKind.
 */
class ThirdKind implements Kind {


}
