package app.stress

import com.c0x12c.client.stresstest.StressPlanDocument

/**
 * Where plans are kept, newest first, per root.
 */
interface PlanRepository {
    /**
     * Every plan under root, newest first, with no limit.
     */
    fun listPlans(root: String): List<StressPlanDocument>
    /**
     * Saving an id already kept under root replaces that plan.
     */
    fun savePlan(root: String, document: StressPlanDocument)
    /**
     * Removes only the plan with this id under root.
     */
    fun deletePlan(root: String, id: String)

    companion object {
        /** The store in the program's data folder under the user's home. */
        fun create(): PlanRepository = SqliteStressStore.shared

        /** Remembers nothing. */
        val noOp: PlanRepository = object : PlanRepository {
            override fun listPlans(root: String) = emptyList<StressPlanDocument>()
            override fun savePlan(root: String, document: StressPlanDocument) {}
            override fun deletePlan(root: String, id: String) {}
        }
    }
}
