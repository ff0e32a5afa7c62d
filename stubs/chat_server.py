"""Stand-in for an OpenAI-compatible chat service, for trying the stress agent without a model.

python3 stubs/chat_server.py PORT serves POST /v1/chat/completions on loopback. It answers a tool result with that
result's text; a user message that names an offered tool with a call of that tool, its arguments the JSON object
that follows the name (else {}); anything else with the names of the tools offered.
"""
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def reply(request):
    messages = request.get("messages", [])
    offered = [tool["function"]["name"] for tool in request.get("tools", [])]
    last = messages[-1] if messages else {}
    if last.get("role") == "tool":
        return {"role": "assistant", "content": last.get("content", "")}
    asked = next((m.get("content") or "" for m in reversed(messages) if m.get("role") == "user"), "")
    if isinstance(asked, list):
        asked = " ".join(part.get("text", "") for part in asked)
    named = [(m.start(), m.end(), name) for name in offered for m in [re.search(r"\b%s\b" % re.escape(name), asked)] if m]
    if not named:
        return {"role": "assistant", "content": "Tools offered: " + ", ".join(offered)}
    _, end, name = min(named)
    rest = asked[end:].lstrip()
    arguments = {}
    if rest.startswith("{"):
        arguments, _ = json.JSONDecoder().raw_decode(rest)
    call = {"id": "call_" + uuid.uuid4().hex[:12], "type": "function",
            "function": {"name": name, "arguments": json.dumps(arguments)}}
    return {"role": "assistant", "content": None, "tool_calls": [call]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") not in ("/v1/chat/completions", "/chat/completions"):
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        message = reply(request)
        body = json.dumps({
            "id": "chatcmpl-" + uuid.uuid4().hex[:12], "object": "chat.completion", "created": 0,
            "model": request.get("model", ""),
            "choices": [{"index": 0, "message": message,
                         "finish_reason": "tool_calls" if message.get("tool_calls") else "stop"}],
            "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
