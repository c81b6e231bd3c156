/*
 * Abstract AdStyle that does not implement getLayoutId, so every concrete subclass must supply the
 * layout resource.
 */
package ads.model

abstract class AdBase:AdStyle{

}
