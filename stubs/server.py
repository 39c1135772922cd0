#!/usr/bin/env python3
"""Stand-in for the app's own server (sign-in service: a plain stand-in), to try the app here.

POST /api/login, /api/verificar_acceso, /api/heartbeat, /api/reportar_canal and /api/reportar_fallo
take and answer JSON; GET /uc serves the playlist file in place of the Drive download. The data file
(users, the minimum app version) is read anew on each request. Heartbeats and reports are printed,
one line each.
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

aqui = os.path.dirname(os.path.abspath(__file__))
parser = argparse.ArgumentParser(description="Stand-in for the M3U player's server.")
parser.add_argument("--port", type=int, default=5000)
parser.add_argument("--data", default=os.path.join(aqui, "usuarios.json"))
parser.add_argument("--playlist", default=os.path.join(aqui, "lista.m3u"))
args = parser.parse_args()

ultimo_heartbeat = {}  # username -> the last heartbeat it sent
lista_vista = {}  # username -> the playlist as it was at that user's previous check
mensaje_entregado = {}  # username -> the last message handed over


def version(texto):
    return tuple(int(parte) for parte in texto.split(".") if parte.isdigit())


def leer_lista():
    with open(args.playlist, "rb") as f:
        return f.read()


def verificar_acceso(datos, usuario, body):
    nombre = body.get("username", "")
    lista = leer_lista()
    force_reload = nombre in lista_vista and lista_vista[nombre] != lista
    lista_vista[nombre] = lista
    if usuario is None or usuario.get("bloqueado"):
        reason = "BLOCKED"
    elif version(body.get("version", "")) < version(datos.get("version_minima", "0")):
        reason = "VERSION"
    else:
        reason = "OK"
    answer = {"allowed": reason == "OK", "reason": reason, "force_reload": force_reload}
    mensaje = (usuario or {}).get("mensaje", "")
    if mensaje and mensaje_entregado.get(nombre) != mensaje:
        mensaje_entregado[nombre] = mensaje
        answer["mensaje"] = mensaje
    return answer


class Handler(BaseHTTPRequestHandler):
    def responder(self, code, cuerpo, tipo="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_GET(self):
        if self.path.split("?")[0] == "/uc":
            self.responder(200, leer_lista(), "audio/x-mpegurl")
        else:
            self.responder(404, b"")

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with open(args.data, encoding="utf-8") as f:
            datos = json.load(f)
        usuario = datos["usuarios"].get(body.get("username") or "")
        if self.path == "/api/login":
            if usuario is None or usuario.get("password") != body.get("password"):
                answer = {"ok": False, "mensaje": "Usuario o contraseña incorrectos"}
            elif usuario.get("bloqueado"):
                answer = {"ok": False, "mensaje": "Cuenta bloqueada"}
            else:
                answer = {"ok": True}
        elif self.path == "/api/verificar_acceso":
            answer = verificar_acceso(datos, usuario, body)
        elif self.path in ("/api/heartbeat", "/api/reportar_canal", "/api/reportar_fallo"):
            if self.path == "/api/heartbeat":
                ultimo_heartbeat[body.get("username", "")] = body
            print(self.path[len("/api/"):], json.dumps(body, ensure_ascii=False), flush=True)
            answer = {"ok": True}
        else:
            return self.responder(404, b"{}")
        self.responder(200, json.dumps(answer, ensure_ascii=False).encode("utf-8"))

    def log_message(self, *_):
        pass  # only heartbeats and reports are printed


servidor = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"Servidor en http://127.0.0.1:{args.port}", flush=True)
servidor.serve_forever()
