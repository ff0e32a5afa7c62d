package app.stress

import com.c0x12c.ai.session.SessionSkill

/**
 * Skills of the stress test agent.
 */
object StressSkills {

    /** Writing or changing the plan: which endpoints, with what values, how hard each step pushes. */
    val plan = SessionSkill(
        id = "plan",
        label = "write or change the plan: which endpoints, with what values, how hard to push in each step",
        body = """
            # Writing the plan
            - Each step keeps `connections` connections open, driven by `threads` threads, for `durationSeconds`; a response
              slower than `timeoutSeconds` is counted as timed out. Requests go as fast as the connections allow: there is
              no request rate to set, so load is raised with connections.
            - Unless told otherwise, start gentle and climb: a short warm-up, then steps that raise connections, so the
              point where latency or errors climb shows. Three to five steps. Never more threads than connections; 2 to 8
              threads is what a laptop has to spare.
            - Send load at the operations the person pointed at with `@`. Without one, `stress_endpoints` lists what the API
              has. Prefer an operation that reads (GET) unless the person names one that writes: a step that writes repeats
              its request thousands of times, so say what it will create or change.
            - An operation that needs a path parameter, a required query or header, or a body: read it with
              `stress_endpoint` first. Give a value only where the person says one or the operation requires one; a required
              value nobody gave gets a plausible one, and you say it was assumed. One with no needs can be planned as listed.
            - Then `show_stress_plan` with the whole plan: the steps kept as they are, the changed ones and the new ones.
              Changing one number of one step is still the whole plan again.
            - After the card, say what the plan does in a few sentences and stop. The person presses Run plan.
        """.trimIndent(),
        toolNames = listOf("stress_endpoints", "stress_endpoint", "show_stress_plan"),
        triggers = Regex(
            "(?i)\\b(stress|load|hammer|ramp|plan|push|harder|gentler|connections?|threads?|throughput|breaking|smoke|soak|spike|benchmark|steps?|longer|shorter)"
        )
    )

    /** Reading a run's numbers: where the ceiling is, what the errors say, what to try next. */
    val numbers = SessionSkill(
        id = "numbers",
        label = "read a run's numbers: where throughput stopped growing, where latency or errors climbed, what to try next",
        body = """
            # Reading a run's numbers
            - The numbers of each step's last run come with the question. A step with none was not run: say so, do not guess.
            - Compare steps in order. Requests a second that stop growing while connections rise is the service's ceiling;
              p99 climbing well before p50 means some requests wait (a pool, a lock, a queue); both rising together means
              everything is slower (CPU, a slow dependency).
            - Errors by kind say different things. Timed out: answers slower than the step's timeout. Could not connect: the
              service refused or ran out of sockets. Failed while reading or writing: connections dropped under load.
              Answered 400 or more: the service answered, with an error; a rate limit or a broken request looks like this,
              and a step where every response is one measured the error path, not the endpoint.
            - Say what a run cannot tell. The load generator runs on the same machine as a local service and shares its
              cores, so the ceiling of a local run is the two together. A short step (under 10 seconds) is noisy.
            - To compare with before ("is it faster now?"), `stress_history` has the folder's earlier runs. Compare like with
              like: the same operation at the same connections. A run in another environment is another service.
            - End with the next plan to try, in one sentence, or offer to write it.
        """.trimIndent(),
        toolNames = listOf("stress_history"),
        triggers = Regex(
            "(?i)\\b(why|mean|means|numbers?|results?|p99|p50|percentile|latency|slow|slower|errors?|timeouts?|timed|plateau|ceiling|compare|happened)"
        )
    )

    /**
     * Reading the code behind an endpoint for its likely limit, with `stress_endpoint` and the given tools.
     */
    fun code(agentToolNames: List<String>): SessionSkill = SessionSkill(
        id = "code",
        label = "read the code behind an endpoint to say what is most likely its limit, with the lines",
        body = """
            # Reading the code behind an endpoint
            - `stress_endpoint` says where an operation is handled. Read that file from there, then what the handler calls:
              a query per item, a call to another service, a lock, work done on every request that could be done once.
            - Tie what you find to the numbers: p99 well above p50 fits waiting on something shared; a flat ceiling fits a
              pool or one thread. Say it as likely, never as proven: only a profile or a trace proves where time goes.
            - Cite the lines you read. Do not propose a rewrite; say the one change worth trying and the step that would show
              whether it helped.
        """.trimIndent(),
        toolNames = listOf("stress_endpoint") + agentToolNames,
        triggers = Regex(
            "(?i)\\b(code|handler|bottleneck|cause|fix|optimi[sz]e|query|queries|database|lock|pool|where in)"
        )
    )
}
