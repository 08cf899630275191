/*
 * Deployment marker for a log's common section; the tests expect DEV for dev keys and PROD
 * otherwise.
 */
package privorix

enum class DeploymentType {
    DEV,
    PROD
}
